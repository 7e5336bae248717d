/*
 * Reads objects back from an export, which is either a directory or a .zip archive holding one
 * file per class named after the class with .xml added. doImport chooses the classes, taking the
 * given ones or else those named by the input's files. It reads each class file twice, first to
 * count items for the progress line and then to parse them, and it sums the counts. An item runs
 * from a line starting "<item" to a line starting "</item>". It is turned into an object by
 * ClassTransformer, its key is cleared, and it is stored in its own transaction.
 */
package ca.pelvirex.repository.io;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class Importer {

	public class ExportInstance {
		Class<?> ofClass;

		Object key;

		public ExportInstance(Class<?> ofClass, Object key) {
			this.ofClass = ofClass;
			this.key = key;
		}
	}

	private static final Logger log = LogManager.declareLogger();

	private final String inName;

	/**
	 * Classes to import; if this is empty when doImport runs, it is filled from the file names
	 * found in the input.
	 */
	private final List<Class<?>> toExport = new ArrayList<Class<?>>();

	private ObjectRepository repo;

	public Importer(ObjectRepository repo, String inName) {
		this.inName = inName;
		this.repo = repo;
	}

	public Importer addClasses(List<Class<?>> toExport) {
		this.toExport.addAll(toExport);
		return this;
	}

	/**
	 * Returns the number of objects stored across all classes. The input must exist and be either
	 * a directory or a name ending in lowercase .zip; otherwise this throws before it takes a
	 * connection.
	 */
	public int doImport() throws IOException, ObjectRepositoryException {
		if (!new File(inName).exists()) {
			throw new FileNotFoundException(inName + " does not exist");
		}

		File inFile = new File(inName);
		if (!inFile.isDirectory() && !inFile.getName().endsWith(".zip")) {
			throw new IOException("Expected a zip file or a directory: "
					+ inName);
		}
		int totalCount = 0;

		if (repo == null) {
			repo = Repository.getRepository();

		}

		ObjectRepositoryConnection conn = repo.takeConnection();

		try {
			if (toExport.isEmpty()) {
				toExport.addAll(getKnownClasses());
			}

			Map<Class<?>, Integer> countByClass = new HashMap<Class<?>, Integer>();

			for (Class<?> curr : toExport) {
				// A value of -1 marks a class that was not imported, because its file was missing
				// or an exception was caught; it shows in the totals message but is not added to
				// the sum.
				int importCount = -1;
				try {
					if (inFile.isDirectory()) {
						File cf = new File(inFile, curr.getName() + ".xml");
						if (!cf.exists()) {
							log.warn("No import file: " + cf
									+ ".  Not importing " + curr.getName());
						} else {
							// Counting reads the file to its end, so the stream is closed and a
							// fresh one is opened for the import itself.
							FileInputStream in = new FileInputStream(cf);
							int count = -1;
							try {
								count = calcCount(in);
							} finally {
								in.close();
							}
							in = new FileInputStream(cf);
							try {
								importCount = importClass(curr, conn, in, count);
							} finally {
								in.close();
							}
						}
					} else {
						// A zip stream cannot be rewound, so the archive is scanned again from the
						// start for the second pass.
						InputStream in = getClassZipStream(inFile, curr);
						if (in == null) {
							log.warn("Expected a */" + curr.getName()
									+ ".xml in zip: " + inFile.getName()
									+ ".  Not importing: " + curr.getName());
						} else {

							int count = -1;
							try {
								count = calcCount(in);
							} finally {
								in.close();
							}

							in = getClassZipStream(inFile, curr);
							try {
								importCount = importClass(curr, conn, in, count);
							} finally {
								in.close();
							}
						}
					}
				} catch (Exception e) {
					// Any failure is logged and the loop moves on to the next class.
					log.warn("Error exporting: " + curr.getName(), e);
				}
				if (importCount != -1) {
					totalCount += importCount;
				}
				countByClass.put(curr, importCount);
			}

			String msg = "Import totals from: " + inName;
			// Lists each class with its count, showing -1 for those not imported, in HashMap
			// order.
			for (Class<?> curr : countByClass.keySet()) {
				msg += "\n\t" + curr.getName() + ":" + countByClass.get(curr);
			}

			log.info(msg);
		} finally {
			repo.returnConnection(conn);
		}
		log.info(totalCount + " objects imported.");
		return totalCount;
	}

	/**
	 * Counts the lines that begin with "<item", using the same test importClass uses to find
	 * items, so an indented tag is not counted by either.
	 */
	private int calcCount(InputStream in) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));

		String read = br.readLine();
		int count = 0;
		while (read != null) {
			if (read.startsWith("<item")) {
				count++;
			}
			read = br.readLine();
		}
		return count;
	}

	/**
	 * Returns the archive stream positioned at the first entry whose name ends with the class name
	 * plus ".xml"; for class a.B, the entry "dump/a.B.xml" matches. Reads then yield only that
	 * entry, and the caller must close the stream. If no entry matches, it closes the stream and
	 * returns null.
	 */
	private InputStream getClassZipStream(File inFile, Class<?> curr)
			throws IOException {
		ZipInputStream zipIn = new ZipInputStream(
				new FileInputStream(inFile));

		ZipEntry en = zipIn.getNextEntry();
		while (en != null) {
			if (en.getName().endsWith(curr.getName() + ".xml")) {
				break;
			}
			en = zipIn.getNextEntry();
		}
		if (en == null) {
			log.warn("Expected a */" + curr.getName() + ".xml"
					+ " in zip: " + inFile.getName() + ".  Not importing: "
					+ curr.getName());
			zipIn.close();
			return null;
		}
		return zipIn;
	}

	/**
	 * Returns how many objects were stored; total is used only in the progress line.
	 */
	private int importClass(Class<?> curr, ObjectRepositoryConnection conn,
			InputStream in, int total) throws IOException,
			ObjectRepositoryException {
		int count = 0;

		ReflectionCache<?> cache = ReflectionCache.getCache(curr);
		if (cache.isAbstract()) {
			log.warn("Not including abstract class: " + curr.getName());
			return count;
		}
		if (cache.isInterface()) {
			log.warn("Not including interface: " + curr.getName());
			return count;
		}

		System.out.println("Importing " + curr.getName() + "\n");

		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line = br.readLine();

		while (line != null) {
			// An item's text runs from its opening line through the first line starting "</item>",
			// inclusive, joined with newlines; if the stream ends first, whatever was read is
			// parsed as it stands.
			if (line.startsWith("<item")) {
				String xml = line;
				line = br.readLine();
				while (line != null) {
					xml += "\n" + line;
					if (line.startsWith("</item>")) {
						break;
					}
					line = br.readLine();
				}

				ClassTransformer mySerializer = new ClassTransformer(
						curr);
				Object inst = mySerializer.from(xml);
				if (!(inst instanceof PersistentObject)) {
					log.warn(curr.getName()
							+ " is not a persistent object?! ignoring.");
					continue;
				}

				// Each object gets its own transaction, which is committed in the finally block
				// whether or not the update threw.
				Transaction tx = conn.getTransaction();
				try {
					PersistentObject po = (PersistentObject) inst;
					// The exported key is discarded before the update, so the repository receives
					// an object with no key.
					po.setKey(null);
					po.update(tx);
					count++;
					System.out.print("\rImporting: " + curr.getName() + ": "
							+ count + " of " + total);
					System.out.flush();
				} catch (ObjectRepositoryException e) {
					log.warn("Error adding: " + curr.getName(), e);
				} finally {
					tx.commitTransaction();
				}

			}
			line = br.readLine();
		}

		return count;
	}

	public Importer addClass(Class<?> toExport) {
		this.toExport.add(toExport);
		return this;
	}

	/**
	 * Needs repo to be set, since it asks the repository for its stored classes instead of reading
	 * the input.
	 */
	public void addAllKnownClasses() throws ObjectRepositoryException {
		ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			addClasses(conn.getStoredClasses());
		} finally {
			repo.returnConnection(conn);
		}
	}

	/**
	 * Turns each .xml file name, minus its extension, into a class name, so "a.B.xml" gives class
	 * a.B; for a zip entry, any directory part of the name is dropped first. Names with no
	 * loadable class are logged and left out.
	 */
	public List<Class<?>> getKnownClasses() throws IOException {

		List<Class<?>> classes = new ArrayList<Class<?>>();

		File inFile = new File(inName);
		if (inFile.isDirectory()) {
			File[] cnts = inFile.listFiles();
			for (File curr : cnts) {
				String fn = curr.getName();
				if (fn.endsWith(".xml")) {
					String cn = fn.substring(0, fn.length() - 4);
					try {
						classes.add(Class.forName(cn));
					} catch (ClassNotFoundException e) {
						log.warn("Import class not found: " + cn
								+ ".  Ensure jars are on classpath");
					}
				}
			}
			return classes;
		}

		if (!inFile.getName().endsWith(".zip")) {
			throw new IOException("Expected a zip file or a directory: "
					+ inName);
		}

		ZipInputStream zipIn = new ZipInputStream(
				new FileInputStream(inFile));

		try {
			ZipEntry entry = zipIn.getNextEntry();
			while (entry != null) {
				String en = entry.getName();
				String fn = new File(en).getName();
				if (fn.endsWith(".xml")) {
					String cn = fn.substring(0, fn.length() - 4);
					try {
						classes.add(Class.forName(cn));
					} catch (ClassNotFoundException e) {
						log.warn("Import class not found: " + cn
								+ ".  Ensure jars are on classpath");
					}
				}
				entry = zipIn.getNextEntry();
			}
		} finally {
			zipIn.close();
		}
		return classes;
	}

}
