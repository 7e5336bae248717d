/*
 * Runs the POJOPersister program in a child JVM after placing a language list and a CSV file under
 * var/test in its working folder. It then checks the XML shown for the object stored with key 1.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job P17: a plain object stored and shown as XML, by the program itself.
 */
public class POJOPersisterTest {

	@Test
	public void storesAndShows() throws Exception {
		ProgramRunner program = new ProgramRunner(new File("target/pojo-" + System.nanoTime()));
		new File(program.dir, "var/test").mkdirs();
		Files.write(new File(program.dir, "var/test/langs.list").toPath(), "en\n".getBytes());
		Files.write(new File(program.dir, "var/test/langs.csv").toPath(), "en,English\n".getBytes());
		program.run(POJOPersister.class.getName());
		assertEquals(program.output, 0, program.exit);
		// If the marker is missing, indexOf gives -1 and substring throws, which fails the test.
		String stored = program.output.substring(program.output.indexOf("Added with key: 1"));
		assertTrue(stored, stored.contains("<name>") && stored.contains("key=\"1\""));
	}
}
