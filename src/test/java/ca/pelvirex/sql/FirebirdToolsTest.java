/*
 * Each test instance makes its own working folder and, in the constructor, a Firebird database
 * built through isql-fb. The database holds two tables, an index, two generators, a trigger, a
 * procedure and one customer row. The tests run the dump and clear-data programs in child
 * processes through ProgramRunner, apply and drop schema objects, and call the procedure through a
 * Firebird repository configured by system properties. Results are checked in program output, in
 * the dump file, or by querying with isql.
 */
package ca.pelvirex.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.jdbc.firebird.FirebirdDialect;
import ca.pelvirex.repository.jdbc.firebird.FirebirdManager;
import ca.pelvirex.repository.query.Procedure;
import ca.pelvirex.sql.schema.Generator;
import ca.pelvirex.sql.schema.SchemaException;
import ca.pelvirex.sql.schema.firebird.FirebirdUtil;
import ca.pelvirex.sql.schema.firebird.ISQL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.Test;

import test.ca.pelvirex.repository.ProgramRunner;

/**
 * Jobs P6, P7 and L10 on a Firebird database made by isql: schema and data dump (replayed by
 * isql), schema objects applied and dropped, clearing the data and a stored procedure call.
 */
public class FirebirdToolsTest {

	/**
	 * Named by the clock so every test gets a fresh folder and database.
	 */
	private final ProgramRunner program = new ProgramRunner(new File("target/fbtools-" + System.nanoTime()).getAbsoluteFile());
	private final String db = program.dir + "/tools.fdb";

	public FirebirdToolsTest() throws Exception {
		ProgramRunner isql = new ProgramRunner(program.dir);
		// "set term" switches the statement end to '^', so the semicolons inside the trigger and
		// procedure bodies do not end them early. The trigger fills CUSTOMER.ID from the
		// generator, so Ann gets ID 1.
		isql.input = "create database 'localhost:" + db + "' user 'SYSDBA' password 'masterkey';\n"
				+ "create table CUSTOMER (ID integer not null, NAME varchar(40));\n"
				+ "create table ORDERS (ID integer not null, CUSTOMER_ID integer, TOTAL integer default 0 not null);\n"
				+ "create unique index IDX_CUSTOMER_ID on CUSTOMER(ID);\n"
				+ "create generator GEN_CUSTOMER_ID;\n"
				+ "create generator GEN_SPARE;\n"
				+ "set term ^ ;\n"
				+ "create trigger SET_CUSTOMER_ID for CUSTOMER active before insert position 0 as begin NEW.ID = gen_id(GEN_CUSTOMER_ID, 1); end^\n"
				+ "create procedure ADD_ORDER (CUST integer, AMOUNT integer) as begin insert into ORDERS values (1, :CUST, :AMOUNT); end^\n"
				+ "set term ; ^\n"
				+ "insert into CUSTOMER (NAME) values ('Ann');\n"
				+ "commit;\n";
		isql.runCommand("/usr/bin/isql-fb", "-q");
		// isql must print nothing, and any output it does print becomes the failure message.
		assertEquals(isql.output, "", isql.output);
	}

	@Test
	public void dumpSchema() throws Exception {
		// The child's errors go to this process's error stream, so the captured output holds only
		// the dump.
		program.errors = ProcessBuilder.Redirect.INHERIT;
		program.run(DBDump.class.getName(), "-d", db, "-nd");
		assertEquals(program.output, 0, program.exit);
		assertTrue(program.output, program.output.startsWith("/* dumped with "));
		// Runs of whitespace collapse to one space, so the expected statements match whatever line
		// breaks and indentation the dump uses.
		String dump = program.output.replaceAll("\\s+", " ");
		// ORDERS is matched only by its last column, and the trigger is expected without the
		// position clause it was created with.
		for (String expected : new String[] { "/* schema */ CREATE GENERATOR GEN_CUSTOMER_ID;", "CREATE TABLE CUSTOMER ( ID INTEGER not null, NAME VARCHAR(40) default null );",
				"CREATE UNIQUE INDEX IDX_CUSTOMER_ID ON CUSTOMER(ID);", "TOTAL INTEGER default 0 );", "CREATE PROCEDURE ADD_ORDER ( CUST INTEGER, AMOUNT INTEGER )",
				"CREATE TRIGGER SET_CUSTOMER_ID FOR CUSTOMER ACTIVE BEFORE INSERT AS BEGIN NEW.ID = gen_id(GEN_CUSTOMER_ID, 1); END^" }) {
			assertTrue(dump, dump.contains(expected));
		}
		// replayed by isql, the dump makes the same schema: the trigger sets the id, the procedure inserts
		ProgramRunner isql = new ProgramRunner(program.dir);
		// The dump is fed into a new database, followed by an insert, a procedure call and a
		// select. The one joined row must read 1, 7, 30: the trigger gave Bo ID 1, and the
		// procedure stored customer 7 with total 30.
		isql.input = "create database 'localhost:" + program.dir + "/copy.fdb' user 'SYSDBA' password 'masterkey';\n" + program.output
				+ "insert into CUSTOMER (NAME) values ('Bo');\nexecute procedure ADD_ORDER 7, 30;\nselect C.ID, O.CUSTOMER_ID, O.TOTAL from CUSTOMER C, ORDERS O;\n";
		isql.runCommand("/usr/bin/isql-fb", "-q");
		// "(?s)" lets '.' span lines, and the pattern allows any spacing around the header, the
		// '=' underlines and the single row.
		assertTrue(isql.output, isql.output.matches("(?s)\\s*ID\\s+CUSTOMER_ID\\s+TOTAL\\s+=+\\s+=+\\s+=+\\s+1\\s+7\\s+30\\s*"));
	}

	@Test
	public void dumpWithDataToNewFile() throws Exception {
		File out = new File(program.dir, "dump.sql");
		// This run writes its dump to the file named after -o, and the test reads that file back.
		program.run(DBDump.class.getName(), "-d", db, "-c", "-o", out.getPath());
		assertEquals(program.output, 0, program.exit);
		String dump = new String(Files.readAllBytes(out.toPath()));
		assertTrue(dump, dump.contains("SET SQL DIALECT 3;") && !dump.contains("["));
		// The data section lists the columns and values of each row, with Ann's trigger-set ID 1.
		assertTrue(dump, dump.contains("/* data */") && dump.contains("insert into CUSTOMER (ID,NAME) values (1,'Ann');"));
	}

	@Test
	public void schemaObjectsAppliedAndDropped() throws Exception {
		// FirebirdManager applies a new generator directly to the database, and the later
		// generator listing must show it.
		new FirebirdManager(null, db, "sysdba", "masterkey").apply(new Generator("GEN_NEW"));
		ISQL isql = new ISQL(db, "localhost", "sysdba", "masterkey");
		SchemaException quoted = new SchemaException("E_QUOTED");
		// The message holds an apostrophe, so the create statement must quote it well enough for
		// isql to accept it and print it back intact.
		quoted.msg = "it's wrong";
		isql.execAndCommit(quoted.getCreateStatement());
		// The first delete statement the dialect gives for GEN_SPARE drops it, so it is missing
		// from the listing.
		isql.execAndCommit(new FirebirdDialect().getDeleteStatements(new Generator("GEN_SPARE")).get(0));
		String listed = String.join("\n", isql.exec("show generators;\nshow exceptions"));
		assertTrue(listed, listed.contains("GEN_NEW") && !listed.contains("GEN_SPARE") && listed.contains("it's wrong"));

		// A plain file stands where a folder should be, so isql cannot create the database and
		// create must throw IOException.
		File notADirectory = new File(program.dir, "plain");
		notADirectory.createNewFile();
		try {
			new ISQL(notADirectory + "/new.fdb", "localhost", "sysdba", "masterkey").create();
			fail("a database that isql could not create must be reported");
		} catch (IOException expected) {
		}
	}

	@Test
	public void clearData() throws Exception {
		program.run(FirebirdUtil.class.getName(), "--db", db, "--clear-data");
		// Each table is reported on its own line, and CUSTOMER ends up with no rows.
		assertTrue(program.output, program.output.contains("Deleted data from: CUSTOMER\n") && program.output.contains("Deleted data from: ORDERS\n"));
		assertEquals(0, count("CUSTOMER"));
	}

	@Test
	public void callProcedure() throws Exception {
		// These properties select the Firebird repository and its connection for the default
		// realm, with port 3050 given in the URL.
		System.setProperty("defaultRepositoryClass", "ca.pelvirex.repository.jdbc.firebird.FirebirdRepository");
		System.setProperty("dbURL", "jdbc:firebirdsql:localhost/3050:" + db);
		System.setProperty("dbUser", "sysdba");
		System.setProperty("dbPass", "masterkey");
		Repository.getRepository().exec(tx -> {
			// The procedure's two integer parameters get customer 1 and amount 25, and returning
			// true commits the insert.
			new Procedure("ADD_ORDER", new Class[] { Integer.class, Integer.class }).createContext(new Object[] { 1, 25 }).execute(tx);
			return true;
		});
		Repository.getRepository().exec(tx -> {
			ResultSet rs = ((JDBCTransaction) tx).conn.createStatement().executeQuery("select CUSTOMER_ID, TOTAL from ORDERS");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals(25, rs.getInt(2));
			// Returning false rolls back this read-only unit.
			return false;
		});
	}

	/**
	 * Counts a table's rows by running isql with the credentials on its command line and taking
	 * the number that follows the '=' underline in its output.
	 */
	private int count(String table) throws Exception {
		ProgramRunner isql = new ProgramRunner(program.dir);
		isql.input = "select count(*) from " + table + ";\n";
		isql.runCommand("/usr/bin/isql-fb", "-q", "-u", "sysdba", "-p", "masterkey", "localhost/3050:" + db);
		return Integer.parseInt(isql.output.replaceAll("(?s).*=+\\s+(\\d+).*", "$1"));
	}
}
