/*
 * Builds a version-1 Derby database by hand in the runner's folder, then closes and shuts it down.
 * It then runs the migrator in a child JVM three times: a plain run that prints the planned
 * renames, a run with --apply, and a plain run again. These are expected to exit with 3, 0 and 2.
 * Finally, the renamed join table is read back from this JVM.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.maint.DBMigrator1To2;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * Job P8: a version-1 database planned, migrated with --apply, then found at version 2.
 */
public class DBMigratorTest {

	@Test
	public void planApplyAndStop() throws Exception {
		ProgramRunner migrator = new ProgramRunner(new File("target/migrate-" + System.nanoTime()));
		// An absolute path lets this JVM and the migrator, whose working directory is the runner
		// folder, reach the same database.
		String url = "jdbc:derby:" + migrator.dir.getAbsolutePath() + "/v1";
		Connection conn = DriverManager.getConnection(url + ";create=true");
		Statement s = conn.createStatement();
		// version 1: no version row, join tables named for both classes, with _ID and _FIELD columns
		s.execute("create table CLASS_SCHEMA_INFO (ID integer generated always as identity, CLASS_NAME varchar(256), VERSION bigint)");
		s.execute("insert into CLASS_SCHEMA_INFO (CLASS_NAME, VERSION) values ('test.ca.pelvirex.repository.paging.PagingHolder', -1)");
		s.execute("create table PAGED_ITEM_PAGING_HO (PAGING_HOLDER_ID integer, PAGING_HOLDER_FIELD varchar(64), PAGED_ITEM_ID integer, PAGED_ITEM_FIELD varchar(64), PAGED_ITEM_CLASS varchar(256))");
		s.execute("insert into PAGED_ITEM_PAGING_HO values (1, 'items', 2, 'x', 'org.pelvirex.Item')");
		conn.close();
		try {
			// Embedded Derby answers a successful shutdown with an SQLException, so it is
			// swallowed. The shutdown frees the database so the migrator's JVM can boot it.
			DriverManager.getConnection(url + ";shutdown=true");
		} catch (java.sql.SQLException shutDown) {
		}

		migrator.run(DBMigrator1To2.class.getName(), "--db-url", url);
		assertEquals(migrator.output, 3, migrator.exit);
		// The program's output is each assertion's message, so a failure shows what the migrator
		// printed.
		assertTrue(migrator.output, migrator.output.contains("rename table PAGED_ITEM_PAGING_HO to PAGING_HOLDER_ITEMS"));

		// The --apply run is fed this newline on standard input. The field is not reset, so the
		// last run gets it too.
		migrator.input = "\n";
		migrator.run(DBMigrator1To2.class.getName(), "--db-url", url, "--apply");
		assertEquals(migrator.output, 0, migrator.exit);
		assertTrue(migrator.output, migrator.output.contains("Successfully applied changes!"));

		migrator.run(DBMigrator1To2.class.getName(), "--db-url", url);
		assertEquals(migrator.output, 2, migrator.exit);

		conn = DriverManager.getConnection(url);
		assertTrue(conn.createStatement().executeQuery("select FROM_PAGING_HOLDER_ID, TO_PAGED_ITEM_ID from PAGING_HOLDER_ITEMS").next());
		// the class names of the renamed join table are renamed too
		assertTrue(conn.createStatement().executeQuery("select 1 from PAGING_HOLDER_ITEMS where PAGED_ITEM_CLASS='ca.pelvirex.Item'").next());
		conn.close();
	}
}
