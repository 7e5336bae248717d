package ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import ca.pelvirex.repository.jdbc.derby.JavaDBRepository;

import org.junit.Test;

/**
 * Job L11: a realm listed in repositoriesByRealm gets its own repository, an unknown one the
 * default.
 */
public class RealmTest {

	@Test
	public void repositoryPerRealm() {
		System.setProperty("dbURL", "jdbc:derby:target/realm-" + System.nanoTime());
		System.setProperty("repositoriesByRealm", JavaDBRepository.class.getName() + ";sales," + JavaDBRepository.class.getName());
		ObjectRepository dflt = Repository.getRepository();
		ObjectRepository sales = Repository.getRepository("sales");
		assertEquals(JavaDBRepository.class, sales.getClass());
		assertNotSame(dflt, sales);
		assertSame(sales, Repository.getRepository("sales"));
		assertSame(dflt, Repository.getRepository("other"));
	}
}
