/*
 * Runs the shared server round trip on a local MySQL server as root, expecting a MySQLRepository.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.repository.jdbc.mysql.MySQLRepository;

import org.junit.Test;

public class MySQLRepositoryTest extends ServerRepositoryTest {

	@Test
	public void storeFetchUpdateRemove() throws Exception {
		roundTrip("jdbc:mysql://127.0.0.1:3306/", "root", MySQLRepository.class);
	}
}
