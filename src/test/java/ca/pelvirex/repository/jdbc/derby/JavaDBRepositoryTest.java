/*
 * Creates a Derby database in a fresh folder, adds a table with one row and appends two rows from
 * a CSV file. It then writes a backup folder and checks that a repository built from a file path
 * creates its database at that path.
 */
package ca.pelvirex.repository.jdbc.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Job L9: a Derby backup folder, and CSV rows appended to a table.
 */
public class JavaDBRepositoryTest {

	@Test
	public void backupAndImport() throws Exception {
		File dir = new File("target/derbytools-" + System.nanoTime()).getAbsoluteFile();
		JavaDBRepository repo = new JavaDBRepository("jdbc:derby:" + dir + "/db", null, null);
		repo.init();
		Connection conn = repo.createSQLConnection();
		conn.createStatement().execute("create table CSV_ROWS (ID integer, NAME varchar(20))");
		conn.createStatement().execute("insert into CSV_ROWS values (1, 'one')");
		conn.commit();

		File csv = new File(dir, "rows.csv");
		// Strings are quoted; the two rows raise the count from 1 to 3, and max(NAME) is "two"
		// because it sorts after "three" and "one".
		Files.write(csv.toPath(), "2,\"two\"\n3,\"three\"\n".getBytes());
		repo.importTable("CSV_ROWS", csv);
		ResultSet rs = conn.createStatement().executeQuery("select count(*), max(NAME) from CSV_ROWS");
		rs.next();
		assertEquals(3, rs.getInt(1));
		assertEquals("two", rs.getString(2));
		conn.commit();
		conn.close();

		repo.saveTo(new File(dir, "backup"));
		// The backup must hold a db folder with Derby's service.properties in it.
		assertTrue(new File(dir, "backup/db/service.properties").isFile());

		// a repository made for a database file uses that file
		JavaDBRepository byFile = new JavaDBRepository(new File(dir, "byfile"));
		byFile.init();
		// The database appears at the given file once a connection is opened.
		byFile.createSQLConnection().close();
		assertTrue(new File(dir, "byfile/service.properties").isFile());
	}
}
