/*
 * Runs the shared round trip on a local PostgreSQL server. A second test, which needs no server,
 * checks the dialect's create statements for an identity column.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.jdbc.postgres.PostgresDialect;
import ca.pelvirex.repository.jdbc.postgres.PostgresRepository;
import ca.pelvirex.sql.schema.Table;

import java.sql.Types;

import org.junit.Test;

public class PostgresRepositoryTest extends ServerRepositoryTest {

	@Test
	public void storeFetchUpdateRemove() throws Exception {
		roundTrip("jdbc:postgresql://127.0.0.1:5432/", "postgres", PostgresRepository.class);
	}

	@Test
	public void identityColumnOfAnyName() {
		Table numbered = new Table("NUMBERED");
		numbered.addColumn("NUM", Types.INTEGER).setIdentity(true);
		String statements = new PostgresDialect().getCreateStatements(numbered).toString();
		// The column is named NUM, yet the expected sequence name is the table name plus _id_seq.
		assertTrue(statements, statements.contains("ALTER COLUMN NUM SET DEFAULT NEXTVAL('NUMBERED_id_seq')"));
	}
}
