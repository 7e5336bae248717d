/*
 * Gives both dbURL and the repository class a default and a north realm. It then checks that
 * realms get distinct, cached repositories and that unknown realms fall back to the default. It
 * also checks that work run for north lands only in north's own Derby database.
 */
package ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.derby.JavaDBRepository;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.sql.schema.Table;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import test.ca.pelvirex.repository.Person;
import test.ca.pelvirex.repository.TestObject;

/**
 * Job L11: a realm listed in repositoriesByRealm gets its own repository on its own dbURL item,
 * an unknown one the default.
 */
public class RealmTest {

	@Test
	public void repositoryPerRealm() throws Exception {
		String dir = "target/realm-" + System.nanoTime();
		// Items split on ';': the bare item is the default URL and "north,..." is north's.
		System.setProperty("dbURL", "jdbc:derby:" + dir + "/main;north,jdbc:derby:" + dir + "/north");
		System.setProperty("repositoriesByRealm", JavaDBRepository.class.getName() + ";north," + JavaDBRepository.class.getName());
		ObjectRepository dflt = Repository.getRepository();
		ObjectRepository north = Repository.getRepository("north");
		assertEquals(JavaDBRepository.class, north.getClass());
		assertNotSame(dflt, north);
		// Asking again returns the same repository, and any realm not listed gets the default one.
		assertSame(north, Repository.getRepository("north"));
		assertSame(dflt, Repository.getRepository("other"));
		// The Derby repository appends ";create=true" to each configured URL.
		assertEquals("jdbc:derby:" + dir + "/main;create=true", ((JDBCRepository) dflt).getURL());
		assertEquals("jdbc:derby:" + dir + "/north;create=true", ((JDBCRepository) north).getURL());

		Repo.update(new Person("Ann", "Lee", "1 Road", "Town", "A1"));
		Repo.commitAndClose();
		// exec("north") runs the operation in a transaction on north's repository, and returning
		// true commits it.
		new RepositoryOperation() {
			public boolean run(Transaction tx) {
				tx.getConnection().update(new TestObject(), tx);
				return true;
			}
		}.exec("north");
		assertEquals(1, JSQLQuery.getObjectCount(Person.class));
		// TEST_OBJECT exists only in north, where it holds exactly one row, named TestObject0.
		assertEquals(false, ((JDBCRepository) dflt).getSchemaManager().exists(new Table("TEST_OBJECT")));
		Connection conn = ((JDBCRepository) north).createSQLConnection();
		ResultSet rs = conn.createStatement().executeQuery("select NAME from TEST_OBJECT");
		rs.next();
		assertEquals("TestObject0", rs.getString(1));
		assertEquals(false, rs.next());
		conn.rollback();
	}
}
