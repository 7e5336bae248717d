/*
 * Checks the commit rules of a unit of work against a one-column WORK_ITEM table in a fresh Derby
 * database: work that returns true commits, and false or a thrown failure rolls back. Raw SQL runs
 * on the JDBC connection behind each transaction. rows() counts the table in a separate unit, so
 * each check sees only committed rows. The second test drives Repo, whose tasks run on a thread
 * other than the caller's.
 */
package ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ca.pelvirex.java.run.MessyRunnable;
import ca.pelvirex.repository.jdbc.JDBCTransaction;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job L2: units of work commit on true and roll back on false or failure.
 */
public class UnitOfWorkTest {

	/**
	 * Shared by both tests and set once before them.
	 */
	private static ObjectRepository repo;

	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("dbURL", "jdbc:derby:target/work-" + System.nanoTime());
		repo = Repository.getRepository();
		// executeUpdate returns 0 for a create statement, so ">= 0" makes the table creation
		// commit.
		repo.exec(tx -> sql(tx, "create table WORK_ITEM (N integer)") >= 0);
	}

	private static int sql(Transaction tx, String sql) throws Exception {
		return ((JDBCTransaction) tx).conn.createStatement().executeUpdate(sql);
	}

	private static int rows() throws Exception {
		RepositoryOperation count = new RepositoryOperation() {
			public boolean run(Transaction tx) throws Throwable {
				ResultSet rs = ((JDBCTransaction) tx).conn.createStatement().executeQuery("select count(*) from WORK_ITEM");
				rs.next();
				// value is a field of RepositoryOperation; Repository.exec hands it back, and the
				// caller casts it to Integer.
				value = rs.getInt(1);
				return true;
			}
		};
		return (Integer) Repository.exec(count);
	}

	@Test
	public void execCommitsOnlyOnTrue() throws Exception {
		RepositoryRunnable insert = tx -> sql(tx, "insert into WORK_ITEM values (1)") > 0;
		// exec returns the very runnable it was given.
		assertSame(insert, repo.exec(insert));
		assertEquals(1, rows());
		// The insert runs, but "1 < 0" is false, so it is rolled back and the count stays 1.
		repo.exec(tx -> sql(tx, "insert into WORK_ITEM values (2)") < 0);
		assertEquals(1, rows());
		try {
			// A runtime failure inside the work reaches the caller wrapped in
			// ObjectRepositoryError, and its insert is rolled back.
			repo.exec(tx -> { sql(tx, "insert into WORK_ITEM values (3)"); throw new IllegalStateException("fails"); });
			fail("a failure must reach the caller");
		} catch (ObjectRepositoryError expected) {
		}
		assertEquals(1, rows());
		// execQuiet must not rethrow the ObjectRepositoryException.
		repo.execQuiet(tx -> { throw new ObjectRepositoryException("quiet"); });
	}

	@Test
	public void repoRunsOnItsOwnThread() throws Exception {
		Thread caller = Thread.currentThread();
		Thread[] ran = new Thread[1];
		Repo.run((MessyRunnable) () -> { ran[0] = Thread.currentThread(); sql(Repo.tx(), "insert into WORK_ITEM values (4)"); });
		assertNotSame(caller, ran[0]);
		int before = rows();
		try {
			// A checked exception from a MessyRunnable reaches the caller with its message intact,
			// and its insert is not kept.
			Repo.run((MessyRunnable) () -> { sql(Repo.tx(), "insert into WORK_ITEM values (5)"); throw new Exception("fails"); });
			fail("a failure must reach the caller");
		} catch (Exception expected) {
			assertEquals("fails", expected.getMessage());
		}
		assertEquals(before, rows());
		try {
			Repo.run((Runnable) () -> { throw new IllegalStateException("fails too"); });
			fail("a plain task's failure must reach the caller too");
		} catch (IllegalStateException expected) {
		}

		// Outside run, Repo.commit keeps row 6 while Repo.close without a commit drops row 7, so
		// the count rises by exactly one.
		sql(Repo.tx(), "insert into WORK_ITEM values (6)");
		Repo.commit();
		sql(Repo.tx(), "insert into WORK_ITEM values (7)");
		Repo.close();
		assertEquals(before + 1, rows());
	}
}
