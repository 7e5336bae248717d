/*
 * Registers add, update, remove and modify listeners on Person, plus an add listener on String,
 * then adds, changes and removes one Person, committing after each step. The listeners append to a
 * shared list, which must be empty before the first commit. After each commit it is compared in
 * sorted form, so the order in which the listeners ran does not matter.
 */
package ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.java.notify.condition.NotificationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import test.ca.pelvirex.repository.Person;

/**
 * Job L6: listeners hear of the changes to their class after the transaction commits.
 */
public class NotificationTest {

	@Test
	public void heardAfterCommit() throws Exception {
		// A fresh Derby database for each run keeps earlier rows from reaching the listeners.
		System.setProperty("dbURL", "jdbc:derby:target/notify-" + System.nanoTime());
		List<String> heard = new ArrayList<String>();
		NotificationListener modified = (source, condition) -> heard.add("modify");
		RepositoryNotificationCondition.notifyOnAdd(Person.class, (source, condition) -> heard.add("add"));
		RepositoryNotificationCondition.notifyOnUpdate(Person.class, (source, condition) -> heard.add("update"));
		RepositoryNotificationCondition.notifyOnRemove(Person.class, (source, condition) -> heard.add("remove"));
		RepositoryNotificationCondition.notifyOnModify(Person.class, modified);
		// No String is ever stored, so this listener must never be heard.
		RepositoryNotificationCondition.notifyOnAdd(String.class, (source, condition) -> heard.add("other class"));

		Person p = Repo.update(new Person("Ann", "Lee", "1 Road", "Town", "A1"));
		// Nothing is heard before the commit, even though the update already ran.
		assertEquals(Arrays.asList(), heard);
		Repo.commit();
		// modify is heard alongside each specific change: add here, then update, then remove.
		assertEquals(Arrays.asList("add", "modify"), sorted(heard));

		heard.clear();
		p.setHeightInCMs(170);
		Repo.update(p);
		Repo.commit();
		assertEquals(Arrays.asList("modify", "update"), sorted(heard));

		heard.clear();
		Repo.remove(p);
		Repo.commitAndClose();
		assertEquals(Arrays.asList("modify", "remove"), sorted(heard));
	}

	private static List<String> sorted(List<String> heard) {
		List<String> result = new ArrayList<String>(heard);
		result.sort(null);
		return result;
	}
}
