/*
 * Subclasses pass a server URL, a user and the expected repository class. roundTrip creates a
 * uniquely named database over an admin connection with an empty password and checks which class
 * createFor picks. It then runs the store, fetch, update and remove sequence through Repo and
 * drops the database in a finally block.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Job L1 on a database server: createFor picks the repository class by URL, and a plain object
 * is stored, fetched, updated and removed, in a database made for the test and dropped after.
 */
public abstract class ServerRepositoryTest {

	protected void roundTrip(String serverURL, String user, Class<?> expected) throws Exception {
		String db = "backend_test_" + System.nanoTime();
		Connection admin = DriverManager.getConnection(serverURL, user, "");
		// Autocommit is on because some servers, PostgreSQL among them, refuse create database
		// inside a transaction.
		admin.setAutoCommit(true);
		admin.createStatement().execute("create database " + db);
		try {
			JDBCRepository repo = JDBCRepository.createFor(serverURL + db, user, "");
			assertEquals(expected, repo.getClass());
			storeFetchUpdateRemoveOnDefault();
		} finally {
			admin.createStatement().execute("drop database " + db);
			admin.close();
		}
	}

	protected void storeFetchUpdateRemoveOnDefault() throws Exception {
		try {
			Person stored = (Person) Repo.update(new Person("Ann", "Lee", "1 Road", "Town", "A1"));
			Object key = ((PersistentObject) stored).getKey();
			Person fetched = (Person) JSQLQuery.getObjectByFieldQuery(Person.class, "lastName", "Lee").getObject();
			assertEquals(key, ((PersistentObject) fetched).getKey());

			fetched.setHeightInCMs(190);
			Repo.update(fetched);
			// The person's text must show the new height as (190 cm) when read back by key.
			assertTrue(Repo.get(Person.class, key).toString().contains("(190 cm)"));

			assertTrue(Repo.remove(fetched));
			Repo.commit();
			try {
				Repo.get(Person.class, key);
				// Thrown inside the try but not caught there, because only NoSuchObjectException
				// is caught.
				throw new AssertionError("removed object still found");
			} catch (NoSuchObjectException expectedGone) {
			}
		} finally {
			// Closes the default repository even when a check fails.
			Repo.close();
		}
	}
}
