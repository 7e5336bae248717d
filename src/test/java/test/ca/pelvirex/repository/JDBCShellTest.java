/*
 * Runs the SQL console in a child JVM against a Derby database made in the runner's folder and
 * feeds it a script on standard input. It then checks the printed help, the counts, the table
 * listing, the column description and the final query result.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.jdbc.JDBCShell;

import java.io.File;

import org.junit.Test;

/**
 * Job P5: the SQL console fed its commands on standard input, on Derby.
 */
public class JDBCShellTest {

	@Test
	public void commands() throws Exception {
		ProgramRunner shell = new ProgramRunner(new File("target/shell-" + System.nanoTime()));
		// The update spans two lines and ends at its semicolon, while help and commit are given
		// without one.
		shell.input = "help\n"
				+ "create table T (ID integer, NAME varchar(20));\n"
				+ "insert into T values (1, 'a');\n"
				+ "insert into T values (2, 'b');\n"
				+ "update T set NAME='c'\n where ID=2;\n"
				+ "delete from T where ID=1;\n"
				+ "show tables;\n"
				+ "show table t;\n"
				+ "commit\n"
				+ "select * from T;\n";
		shell.run(JDBCShell.class.getName(), "-U", "jdbc:derby:db;create=true");
		assertEquals(shell.output, 0, shell.exit);
		// Trailing spaces are stripped so that column padding does not break the matches below.
		String out = shell.output.replaceAll(" +\n", "\n");
		assertTrue(out, out.contains("show tables : shows tables"));
		assertTrue(out, out.contains("Added 1 items") && out.contains("Affected 1 items"));
		assertTrue(out, out.matches("(?s).*TABLE_NAME\n=+\nT\n.*"));
		assertTrue(out, out.contains("NAME        VARCHAR   20"));
		assertTrue(out, out.contains("Committed."));
		assertTrue(out, out.endsWith("ID NAME\n== ====\n2  c\n\n1> "));
	}
}
