/*
 * Writes stored objects to files in a directory derived from outName, and zips that directory when
 * the name ends in .zip. export() exports every object of each chosen class, then each explicitly
 * added instance. It then drains requiredKeysByClass, which subclasses fill through
 * getRequiredKeys while writing, until no queued keys remain. Subclasses supply the file naming
 * and the format of plain objects and custom rows. Output streams are opened lazily and cached per
 * class and per custom export, and close() shuts them all.
 */
package ca.pelvirex.repository.io;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Register
public abstract class Exporter {

	/**
	 * Decides per object whether a custom export writes it; the export itself is passed too, so
	 * one filter can serve several exports.
	 */
	public interface AcceptFilter {
		public boolean accepts(CustomExport export,PersistentObject obj);
	}

	/**
	 * Describes a custom export: objects of baseType are written as the values found at
	 * fieldPaths, into a file called name inside the output directory, instead of through the
	 * default writer.
	 */
	public class CustomExport {
		public final String name;
		public final Class<?> baseType;
		public final String[] fieldPaths;
		private AcceptFilter filter;

		public CustomExport(String name, Class<?> baseType, String[] fieldPaths) {
			this.name = name;
			this.baseType = baseType;
			this.fieldPaths = fieldPaths;
		}

		private BufferedOutputStream out;

		/**
		 * Opens the file on first use and reuses it afterwards; it resolves against the enclosing
		 * exporter's outDir, which export() sets before any object is written.
		 */
		public BufferedOutputStream getOut() throws IOException {
			if (out == null) {
				out = new BufferedOutputStream(new FileOutputStream(new File(
						outDir, name)));
			}
			return out;
		}

		public void setFilter(AcceptFilter filter) {
			this.filter = filter;
		}

		/**
		 * With no filter set, every object is accepted.
		 */
		public boolean accepts(PersistentObject obj) {
			if(filter==null){
				return true;
			}
			return filter.accepts(this,obj);
		}

	}

	/**
	 * Pairs a class with a key, so that one object is fetched and exported alongside the bulk
	 * classes.
	 */
	public class ExportInstance {
		Class<?> ofClass;
		Object key;

		public ExportInstance(Class<?> ofClass, Object key) {
			this.ofClass = ofClass;
			this.key = key;
		}
	}

	private static final Logger log = LogManager.declareLogger();

	private final String outName;

	private final List<Class<?>> toExport = new ArrayList<Class<?>>();
	private ObjectRepository repo;

	/**
	 * Keys of referenced objects still waiting to be exported, grouped by class; subclasses append
	 * to these lists, and export() drains the map until it is empty.
	 */
	private final Map<Class<?>, List<Object>> requiredKeysByClass = new HashMap<Class<?>, List<Object>>();

	private final List<ExportInstance> instances = new ArrayList<ExportInstance>();

	/**
	 * One cached stream per class, opened by getOutForClass and closed by close().
	 */
	private final Map<Class<?>, OutputStream> outByClass = new HashMap<Class<?>, OutputStream>();

	protected File outDir;

	/**
	 * Holds at most one custom export per exact class; a later createCustomExport call with the
	 * same base type replaces the earlier entry.
	 */
	private final Map<Class<?>, CustomExport> customByBaseClass = new HashMap<Class<?>, CustomExport>();

	/**
	 * Opens the class's file on the first request, naming it through the subclass with the fully
	 * qualified class name as the prefix, then returns that same stream on every later call.
	 */
	protected OutputStream getOutForClass(Class<?> forClass) throws IOException {
		OutputStream out = outByClass.get(forClass);
		if (out == null) {
			out = new BufferedOutputStream(new FileOutputStream(
					getOutputFileForPrefix(outDir, forClass.getName())));
			outByClass.put(forClass, out);
		}
		return out;
	}

	protected abstract File getOutputFileForPrefix(File directory, String prefix);

	/**
	 * A null repo is allowed, because export() falls back to Repository.getRepository().
	 */
	public Exporter(ObjectRepository repo, String outName) {
		this.outName = outName;
		this.repo = repo;
	}

	public Exporter addClasses(List<Class<?>> toExport) {
		this.toExport.addAll(toExport);
		return this;
	}

	public Exporter addClass(Class<?> toExport) {
		this.toExport.add(toExport);
		return this;
	}

	/**
	 * The key is stored as Integer.parseInt of its string form, so 42 and "42" both become 42,
	 * while a non-numeric key throws NumberFormatException right here.
	 */
	public Exporter addInstance(Class<?> ofClass, Object key) {
		instances.add(new ExportInstance(ofClass,
				Integer.parseInt("" + key)));
		return this;
	}

	public CustomExport createCustomExport(String name, Class<?> baseType, String... fieldPaths) {
		CustomExport export = new CustomExport(name, baseType, fieldPaths);
		this.customByBaseClass.put(baseType, export);
		return export;
	}

	/**
	 * Runs the whole export and returns the zip file, the output directory, or null when nothing
	 * was counted, in which case the directory is deleted. It refuses to run if outName already
	 * exists. The directory is outName with a trailing .zip removed in any letter case, so
	 * "dump.zip" and "dump.ZIP" both write into "dump".
	 */
	public File export() throws IOException, ObjectRepositoryException {
		if (repo == null) {
			repo = Repository.getRepository();

		}
		if (toExport.isEmpty()) {
			addAllKnownClasses();
		}
		if (new File(outName).exists()) {
			throw new IOException(outName
					+ " already exists."
					+ "  Refusing to overwrite.  Remove file and try again.");
		}

		(new File(outName).getCanonicalFile().getParentFile()).mkdirs();
		String outDirName = outName;
		if (outName.toUpperCase().endsWith(".ZIP")) {
			outDirName = outDirName.substring(0, outDirName.length() - 4);
		}
		outDir = new File(outDirName);
		outDir.mkdirs();

		// One connection serves the whole run, and the finally block returns it even if a step
		// throws.
		ObjectRepositoryConnection conn = repo.takeConnection();
		int total = 0;
		try {
			if (toExport.isEmpty()) {
				toExport.addAll(conn.getStoredClasses());
			}
			// A class that fails is logged and the loop goes on, so that class adds nothing to the
			// total.
			for (Class<?> curr : toExport) {
				try {
					total += exportClass(curr, conn, outDir);
				} catch (Exception e) {
					log.warn("Error exporting: " + curr.getName(), e);
				}
			}
			// Explicit instances are counted up front by the size of the list, before any of them
			// is fetched.
			total += instances.size();
			int count = 0;
			for (ExportInstance instance : instances) {
				PersistentObject obj = (PersistentObject) JSQLQuery
						.getObjectByKeyQuery(instance.ofClass, instance.key)
						.getObject();
				exportObject(obj);
			}

			// export objects referenced by already exported ones until none remain
			while (!requiredKeysByClass.isEmpty()) {
				// The next class is whichever the HashMap yields first, so the order in which
				// classes are drained is unspecified; an empty list is dropped without running a
				// query.
				Class<?> requiredClass = requiredKeysByClass.keySet().iterator()
						.next();
				List<Object> keys = requiredKeysByClass.get(requiredClass);
				if (keys.isEmpty()) {
					requiredKeysByClass.remove(requiredClass);
					continue;
				}

				// The progress total here is the count of all objects of the class, not the number
				// of queued keys. The progress figure may therefore stop short of it.
				int classTotal = JSQLQuery.getObjectCount(requiredClass);
				count = 0;
				System.out.println("Exporting " + requiredClass.getName()
						+ "\n");
				// Walked by index, since exportObject may append to this same list through
				// getRequiredKeys; the keys taken stay in it, so none is queued twice.
				for (int k = 0; k < keys.size(); k++) {
					Object key = keys.get(k);
					try {
						PersistentObject obj = (PersistentObject) JSQLQuery
								.getObjectByKeyQuery(requiredClass, key)
								.getObject();
						exportObject(obj);
					} catch (Exception e) {
						log.warn("Bad key: " + requiredClass + ":" + key);
					}
					count++;
					System.out.print("\r" + count + " of " + classTotal);
					System.out.flush();
				}
				System.out.println();
				total += count;
				// The entry is removed only after its list has been walked; a later
				// getRequiredKeys call for this class creates a fresh list, which the outer loop
				// then drains in turn.
				requiredKeysByClass.remove(requiredClass);
			}

		} finally {
			repo.returnConnection(conn);
		}
		if (total > 0) {
			// This check is case-sensitive, so only a name ending in lowercase ".zip" is zipped
			// and its directory deleted, once every stream has written its last bytes.
			if (outName.endsWith(".zip")) {
				close();
				File zipOut = zipDir(outDir);
				IOUtil.deleteDir(outDir);
				return zipOut;
			} else {
				return outDir;
			}
		} else {
			IOUtil.deleteDir(outDir);
			return null;
		}
	}

	/** Writes every stored object of the class and returns how many it wrote. */
	private int exportClass(Class<?> curr, ObjectRepositoryConnection conn,
			File outDir) throws IOException {
		ReflectionCache<?> cache = ReflectionCache.getCache(curr);
		// Abstract classes and interfaces are logged and skipped, with a count of zero.
		if (cache.isAbstract()) {
			log.warn("Not including abstract class: " + curr.getName());
			return 0;
		}
		if (cache.isInterface()) {
			log.warn("Not including interface: " + curr.getName());
			return 0;
		}
		int total = 0;
		int count = 0;
		// If the count query fails, total stays at zero, so the class is skipped without
		// iterating.
		try {
			total = JSQLQuery.getObjectCount(curr);
		} catch (ObjectRepositoryError e) {
			log.warn("No instances of: " + curr.getName() + " found.");
		}
		if (total > 0) {
			System.out.println("Exporting " + curr.getName() + "\n");

			// hasNext() moves the cursor, so it is called once a row, by the loop alone.
			ResultIterator<?> i = JSQLQuery.getAllObjectsQuery(curr)
					.getObjectIterator();

			while (i.hasNext()) {
				PersistentObject obj = (PersistentObject) i.next();

				exportObject(obj);
				count++;
				System.out.print("\r" + count + " of " + total);
				System.out.flush();
			}
		}
		return count;
	}

	/**
	 * Sends one object either to its custom export or to the subclass's default writer, and passes
	 * the class mapping to whichever path it takes.
	 */
	public void exportObject(PersistentObject obj) throws IOException {

		JSQLClassMapping mapping = JSQLMappings.getJSQLMappingQuiet(obj
				.getResolvedClass());
		// The custom export is looked up by the exact resolved class, as the mapping is, so a
		// subclass of a base type is not matched.
		CustomExport custom = customByBaseClass.get(obj.getResolvedClass());
		if (custom != null) {
			customExport(obj, custom, mapping);
		} else {
			exportObject(obj, mapping);
		}

	}

	/**
	 * Skips the object when the filter rejects it; otherwise it reads each path through the
	 * mapping in fieldPaths order, so value i belongs to fieldPaths[i].
	 */
	private void customExport(PersistentObject obj, CustomExport custom,
			JSQLClassMapping mapping) throws IOException {

		if (!custom.accepts(obj)) {
			return;
		}

		List<Object> objVals = new ArrayList<Object>();
		for (String currPath : custom.fieldPaths) {
			objVals.add(mapping.getFieldValueByPath(obj, currPath));
		}
		exportCustomValues(custom, objVals);
	}

	protected abstract void exportCustomValues(CustomExport custom,
			List<Object> values) throws IOException;

	/**
	 * Writes one object in the default format; an implementation can queue referenced objects
	 * through getRequiredKeys.
	 */
	protected abstract void exportObject(PersistentObject obj,
			JSQLClassMapping mapping) throws IOException;

	/**
	 * Returns the live list for the class, creating and registering an empty one first, so any key
	 * a subclass appends is picked up by export()'s drain loop.
	 */
	protected List<Object> getRequiredKeys(Class<?> aClass) {

		List<Object> keys = requiredKeysByClass.get(aClass);
		if (keys == null) {
			keys = new ArrayList<Object>();
			requiredKeysByClass.put(aClass, keys);
		}
		return keys;
	}

	/**
	 * Names the zip after outName, appending .zip if that suffix is missing.
	 */
	private File zipDir(File outDir) throws IOException {
		String outName = this.outName;
		if (!outName.endsWith(".zip")) {
			outName = outName + ".zip";
		}
		File zipFile = new File(outName);
		return IOUtil.zipDirectory(outDir, zipFile);
	}

	/**
	 * Adds every class the repository reports as stored, using a connection of its own; repo must
	 * already be set, and export() sets it before making this call.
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
	 * Closes every per-class stream and every custom export stream that was opened; export() calls
	 * it before zipping, so all buffered bytes reach the files first.
	 */
	public void close() throws IOException {

		for (Class<?> curr : outByClass.keySet()) {
			outByClass.get(curr).close();
		}

		for (CustomExport curr : customByBaseClass.values()) {
			if (curr.out != null) {
				curr.out.close();
			}
		}

	}
}
