/*
 * Exercises a repository connection on a fresh Derby database. The tests add a plain Person,
 * change it in the same transaction, remove it and add it again, read a cleared list, hash keyed
 * objects and close an iterator late. Connections taken from Repository are handed back in finally
 * blocks, and the Person count is read back through an all-objects query.
 */
package ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.util.PersistentObjectImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import test.ca.pelvirex.repository.Person;
import test.ca.pelvirex.repository.SampleObject;

/**
 * Job L1 on Derby: a connection stores, updates and removes plain objects through its add cache.
 */
public class ObjectRepositoryConnectionTest {

	@BeforeClass
	public static void database() {
		// Every test in the class shares this database, named by the clock so each run starts
		// empty.
		System.setProperty("dbURL", "jdbc:derby:target/connection-" + System.nanoTime());
	}

	private static List<Person> people() {
		return JSQLQuery.getAllObjectsQuery(Person.class).getObjects();
	}

	@Test
	public void plainObjectAddedThenChangedOrRemoved() throws Exception {
		ObjectRepositoryConnection conn = Repository.takeConnection();
		try {
			Transaction tx = conn.getTransaction();
			Person ann = new Person("Ann", "Lee", "1 Road", "Town", "A1A");
			PersistentObject stored = conn.add(ann, tx);
			ann.setHeightInCMs(170);
			// The update after the add must change the stored row rather than add another, since
			// the single row's text shows 170 cm.
			conn.update(ann, tx);
			tx.commitTransaction();
			assertEquals(1, people().size());
			assertTrue(people().get(0).toString(), people().get(0).toString().contains("(170 cm)"));

			conn.remove(stored, tx);
			tx.commitTransaction();
			// Adding the same instance again after its removal stores it anew, which leaves
			// exactly one row.
			conn.add(ann, tx);
			tx.commitTransaction();
			assertEquals(1, people().size());
		} finally {
			Repository.returnConnection(conn);
		}
	}

	@Test
	public void clearedListReadsEmptyBeforeUpdate() throws Exception {
		SampleObject sample = new SampleObject("cleared");
		sample.addString("one");
		Object key = ((PersistentObject) Repo.update(sample)).getKey();
		Repo.commit();
		List<String> strings = Repo.get(SampleObject.class, key).getStrings();
		assertEquals(1, strings.size());
		// Clearing the list that was read from the store is seen at once, before any update writes
		// the change.
		strings.clear();
		assertEquals(0, strings.size());
		Repo.close();
	}

	@Test
	public void objectsWithOneKeyHashAlike() {
		// Two distinct instances with key 7 collapse into one set element, so equality and hashing
		// follow the key.
		PersistentObjectImpl one = new PersistentObjectImpl() { }, again = new PersistentObjectImpl() { };
		one.setKey(7);
		again.setKey(7);
		assertEquals(1, new HashSet<Object>(Arrays.asList(one, again)).size());
	}

	@Test
	public void iteratorClosedAgainLeavesTheNextUserAlone() throws Exception {
		Repo.update(new Person("Bo", "Ek", "2 Road", "Town", "B2B"));
		Repo.commitAndClose();
		ResultIterator<Person> all = JSQLQuery.getAllObjectsQuery(Person.class).getObjectIterator();
		while (all.hasNext())
			all.next();
		ObjectRepositoryConnection conn = Repository.takeConnection();
		try {
			Transaction mine = conn.getTransaction();
			// Closing the exhausted iterator while another connection holds a transaction must
			// leave that transaction usable for the add and commit that follow.
			all.close();
			conn.add(new Person("Cy", "Ek", "3 Road", "Town", "C3C"), mine);
			mine.commitTransaction();
		} finally {
			Repository.returnConnection(conn);
		}
	}
}
