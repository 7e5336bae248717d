package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.jdbc.ClassSchemaInfo;
import ca.pelvirex.repository.jdbc.JDBCRepository;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Job L4: a stored class that gains a field gains its column; the schema version is recorded.
 */
public class SchemaTest {

	@Test
	public void fieldAddsColumn() throws Exception {
		System.setProperty("dbURL", "jdbc:derby:target/schemadb-" + System.nanoTime() + ";create=true");
		JDBCRepository repo = JDBCRepository.createDefault();
		Connection conn = repo.createSQLConnection();
		// PERSON as it was before heightInCMs was added
		conn.createStatement().execute("create table PERSON (ID integer generated always as identity, FIRST_NAME varchar(255))");
		conn.commit();

		repo.validate(Person.class);

		ResultSet rs = conn.getMetaData().getColumns(null, null, "PERSON", "HEIGHT_IN_C_MS");
		assertTrue(rs.next());

		// the schema version row is written once and then updated, whatever version it holds
		ClassSchemaInfo.setSchemaVersion(1, conn);
		ClassSchemaInfo.setSchemaVersion(1, conn);
		ClassSchemaInfo.setSchemaVersion(2, conn);
		assertEquals(2, ClassSchemaInfo.getSchemaVersion(conn));
		conn.rollback();
		conn.close();
	}
}
