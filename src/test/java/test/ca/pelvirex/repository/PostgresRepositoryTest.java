package test.ca.pelvirex.repository;

import ca.pelvirex.repository.jdbc.postgres.PostgresRepository;

import org.junit.Test;

public class PostgresRepositoryTest extends ServerRepositoryTest {

	@Test
	public void storeFetchUpdateRemove() throws Exception {
		roundTrip("jdbc:postgresql://127.0.0.1:5432/", "postgres", PostgresRepository.class);
	}
}
