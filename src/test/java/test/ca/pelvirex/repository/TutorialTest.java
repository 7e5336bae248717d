/*
 * Runs the Tutorial program in a child JVM, one command per run, in a runner folder of its own for
 * each test. Runs within one test therefore share the Derby database under that folder. The last
 * check opens that database from this JVM.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.mapping.JSQLQuery;

import java.io.File;

import org.junit.Test;

/**
 * Jobs P1 to P4: the Tutorial's commands, each in a run of its own on one Derby database; job L3's getKey on it.
 */
public class TutorialTest {

	private final ProgramRunner tutorial = new ProgramRunner(new File("target/tutorial-" + System.nanoTime()));

	private String run(String arg) throws Exception {
		tutorial.run(Tutorial.class.getName(), arg);
		assertEquals(tutorial.output, 0, tutorial.exit);
		return tutorial.output;
	}

	@Test
	public void connect() throws Exception {
		assertTrue(run("connect").contains("The repository is ready to be used!"));
	}

	@Test
	public void createFetchDelete() throws Exception {
		run("create");
		String fetched = run("fetch");
		// One create stores four people, and fetch pages two of them starting at index 2.
		assertTrue(fetched, fetched.contains("Fetched 2 people of: 4 from index: 2"));
		String ordered = fetched.substring(fetched.indexOf("ordered by Last Name"), fetched.indexOf("tall people"));
		assertTrue(ordered, ordered.matches("(?s).*Alex Morgan.*Sam Rivers.*John Smith.*Mary Smith.*"));
		String tall = fetched.substring(fetched.indexOf("tall people"));
		assertTrue(tall, tall.contains("Alex Morgan") && tall.contains("John Smith") && !tall.contains("Sam") && !tall.contains("Mary"));

		run("create");
		String all = run("fetch");
		all = all.substring(all.indexOf("Fetch into list"), all.indexOf("Fetch and iterate"));
		// A second create doubles the people to eight. Splitting on ' cm)' then gives nine pieces,
		// one more than the count, when text follows the last match.
		assertEquals(all, 8, all.split(" cm\\)").length - 1);

		String deleted = run("delete");
		assertTrue(deleted, deleted.contains("Mary was removed") && deleted.contains("All Person objects were removed."));
		assertFalse(run("fetch").contains(" cm)"));

		// job L3: a key looked up by a field, on the database the Tutorial made
		run("create");
		// Set only after the child JVM has exited, so this JVM can boot the database the child
		// left.
		System.setProperty("dbURL", "jdbc:derby:" + tutorial.dir + "/database/derbydb");
		Object mary = JSQLQuery.getObjectByFieldQuery(Person.class, "firstName", "Mary").getObject();
		assertEquals(((PersistentObject) mary).getKey(), JSQLQuery.getKey(Person.class, "firstName", "Mary"));
	}

	@Test
	public void usage() throws Exception {
		tutorial.run(Tutorial.class.getName());
		// Both a missing command and an unknown one end with exit code 255.
		assertEquals(255, tutorial.exit);
		tutorial.run(Tutorial.class.getName(), "bogus");
		assertEquals(255, tutorial.exit);
		assertTrue(tutorial.output.contains("Expected one of: connect, create, fetch, delete"));
	}
}
