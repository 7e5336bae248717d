package ca.pelvirex.repository.serializing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.util.PersistentObjectImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Job P14's store: a file that cannot be read again leaves the objects in memory usable.
 */
public class SerializingDBTest {

	@Test
	public void unreadableFileKeepsTheStore() throws Exception {
		File file = new File("target/serializing-" + System.nanoTime() + ".db");
		SerializingDBImpl db = new SerializingDBImpl(file.getPath());
		// a stream header and no map after it
		new ObjectOutputStream(new FileOutputStream(file)).close();
		try {
			db.reReadFile();
			fail("an unreadable file must be reported");
		} catch (ObjectRepositoryException expected) {
		}
		PersistentObjectImpl stored = new PersistentObjectImpl() { };
		db.add(stored);
		assertNotNull(stored.getKey());
	}
}
