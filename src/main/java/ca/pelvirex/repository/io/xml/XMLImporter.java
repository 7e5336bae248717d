/*
 * Loads objects into a repository from XML written one file per class, named by the fully
 * qualified class name plus ".xml", either in a directory or inside a zip archive. doImport holds
 * one repository connection for the whole run and imports the classes added through addClass,
 * addClasses or addAllKnownClasses. If none were added, it uses the classes inferred from the file
 * names. Each class's file is read twice: first to count items for the progress output, then to
 * parse and store them. Each item is cut out of the text line by line, turned into an object, made
 * persistent and stored in its own transaction. Per-class counts are logged and the total is
 * returned.
 */
package ca.pelvirex.repository.io.xml;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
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

public class XMLImporter {
	private static final Logger log = LogManager.declareLogger();
	private final String inName;
	/**
	 * Classes to import, in order; doImport fills it from the input's file names when nothing was
	 * added before the call.
	 */
	private final List<Class<?>> toExport = new ArrayList<Class<?>>();
	private ObjectRepository repo;
	public class ExportInstance {
		Class<?> ofClass;
		Object key;

		public ExportInstance(Class<?> ofClass, Object key) {
			this.ofClass = ofClass;
			this.key = key;
		}

	}

	public XMLImporter(String inName) {
		repo = Repository.getRepository();
		this.inName = inName;
	}
	public XMLImporter() {
		this("export.zip");
	}
	
	/**
	 * A null repo is accepted here and replaced with the default repository when doImport runs.
	 */
	public XMLImporter(ObjectRepository repo) {
		inName = "export.zip";
		this.repo = repo;
	}
	
	public XMLImporter(ObjectRepository repo, String inName) {
		this.inName = inName;
		this.repo = repo;
	}
	
	public XMLImporter addClasses(List<Class<?>> toExport) {
		this.toExport.addAll(toExport);
		return this;
	}
	public int doImport() throws IOException, ObjectRepositoryException {
		if (!new File(inName).exists()) {
			throw new FileNotFoundException(inName+" does not exist");
		}
		File inFile = new File(inName);
		// A non-directory is accepted by its .zip name alone; its contents are not checked here.
		if (!inFile.getName().endsWith(".zip") && !inFile.isDirectory()) {
			throw new IOException("Expected a zip file or a directory: "+inName);
		}

		int totalCount = 0;
		if (repo == null) {
			repo = Repository.getRepository();
		}
		ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			if (toExport.isEmpty()) {
				//If we aren't given a list, import everything that we have IO for.
				toExport.addAll(getKnownClasses());
			}
			Map<Class<?>,Integer> countByClass = new HashMap<Class<?>,Integer>();
			for (Class<?> curr : toExport) {
				// -1 marks a class whose file was missing or whose import threw; it is kept out of
				// the total but still shown in the logged counts.
				int importCount = -1;
				try {
					if (inFile.isDirectory()) {
						File cf = new File(inFile,curr.getName()+".xml");
						if (!cf.exists()) {
							log.warn("No import file: "+cf+".  Not importing "+curr.getName());
						} else {
							FileInputStream in = new FileInputStream(cf); 
							// The file is opened twice because counting consumes the stream; the
							// count only feeds the progress message.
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
						InputStream in = getClassZipStream(inFile, curr);
						if (in == null) {
							log.warn("Expected a */" + curr.getName()+".xml"+" in zip: "+inFile.getName()+".  Not importing: "+curr.getName());
						} else {
							// A zip stream cannot be rewound, so the archive is scanned again from
							// its start to reach the entry a second time.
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
					log.warn("Error exporting: "+curr.getName(),e);
				}
				if (importCount != -1) {
					totalCount+=importCount;
				}
				// HashMap keys have no order, so the logged summary may list classes in a
				// different order from the import.
				countByClass.put(curr, importCount);
			}
			String msg = "Import totals from: "+inName;
			for (Class<?> curr : countByClass.keySet()) {
				msg += "\n\t"+curr.getName()+":"+countByClass.get(curr);
			}
			log.info(msg);
		} finally {
			repo.returnConnection(conn);
		}		
		log.info(totalCount+" objects imported.");
		return totalCount;		
	}
	
	private int calcCount(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String read = br.readLine();
        int count = 0;
        while (read!=null) {
        	// Only lines that begin with "<item" with no leading whitespace are counted; a file
        	// with three such lines gives 3, the same test importClass uses to find items.
        	if (read.startsWith("<item")) {
        		count++;
        	}
            read = br.readLine();
        }
		return count;
	}
	
	private InputStream getClassZipStream(File inFile, Class<?> curr) throws IOException {
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(inFile));
		ZipEntry en = zipIn.getNextEntry();
		// The suffix match lets the entry sit in any folder of the archive, e.g.
		// dump/com.x.Foo.xml for class com.x.Foo.
		while (en != null && !en.getName().endsWith(curr.getName()+".xml")) {
			en = zipIn.getNextEntry();
		}
		if (en == null) {
			log.warn("Expected a */" + curr.getName()+".xml"+" in zip: "+inFile.getName()+".  Not importing: "+curr.getName());
			zipIn.close();
			return null;
		} else {
			// The stream is left positioned at the matching entry, so reading it returns only that
			// entry's data; closing it closes the archive file.
			return zipIn;
		}
	}
	
	private int importClass(Class<?> curr, ObjectRepositoryConnection conn, InputStream in, int total) throws IOException, ObjectRepositoryException {
		int count = 0;
		ReflectionCache<?> cache = ReflectionCache.getCache(curr);
		// Abstract classes and interfaces cannot be instantiated from their items, so they count
		// as 0 imported rather than -1.
		if (cache.isAbstract()) {
			log.warn("Not including abstract class: "+curr.getName());
			return count;
		}
		if (cache.isInterface()) {
			log.warn("Not including interface: "+curr.getName());
			return count;
		}
		System.out.println("Importing "+curr.getName()+"\n");
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line = br.readLine();
        while (line!=null) {
        	// An item runs from a line starting "<item" through the next line starting "</item>",
        	// or to the end of input; lines between items are skipped.
        	if (line.startsWith("<item")) {
        		String xml = line;
	            line = br.readLine();
	            while (line!=null) {
	            	xml += "\n"+line;
	            	if (line.startsWith("</item>")) {
	            		break;
	            	}
		            line = br.readLine();
	            }
	            // A plain object read back is made persistent, as it was when it was stored.
	            Object inst = new PersistentObjectBuilder(new ClassTransformer(curr).from(xml)).build();
				if (!(inst instanceof PersistentObject)) {
	                log.warn(curr.getName()+" is not a persistent object?! ignoring.");
	            } else {
    				// Each object gets its own transaction, committed in the finally block even
    				// when update fails; a failed object is logged and not counted.
    				Transaction tx = conn.getTransaction();
        			try {
		        		PersistentObject po = (PersistentObject)inst;
		        		// The key read from the file is cleared before update(tx).
		        		po.setKey(null);
		        		po.update(tx);
		        		count++;
			        	// \r returns to the start of the line so the counter overwrites itself;
			        	// total is the pre-count from calcCount.
			        	System.out.print("\rImporting: "+curr.getName()+": "+count+" of "+total);
			        	System.out.flush();
	                } catch (ObjectRepositoryException e) {
	                    log.warn("Error adding: "+curr.getName(),e);
	                } finally {
    				tx.commitTransaction();
			    }
	                
	            }
        	}
            line = br.readLine();
        }
		return count;
	}
	public XMLImporter addClass(Class<?> toExport) {
		this.toExport.add(toExport);
		return this;
	}
	public void addAllKnownClasses() throws ObjectRepositoryException {
		ObjectRepositoryConnection conn = repo.takeConnection();
		try {
			// Adds every class the repository reports as stored, whether or not the input has a
			// file for it; doImport later logs and skips the missing ones.
			addClasses(conn.getStoredClasses());
		} finally {
			repo.returnConnection(conn);
		}		
	}
	public List<Class<?>> getKnownClasses() throws IOException {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		File inFile = new File(inName);
		if (inFile.isDirectory()) {
			for (File curr : inFile.listFiles()) {
				String fn = curr.getName();
				if (fn.endsWith(".xml")) {
					// Strips the four characters of ".xml", so com.x.Foo.xml gives com.x.Foo; a
					// class that cannot be loaded is logged and skipped.
					String cn = fn.substring(0, fn.length()-4);
					try {
						classes.add(Class.forName(cn));
					} catch (ClassNotFoundException e) {
						log.warn("Import class not found: "+cn+".  Ensure jars are on classpath");
					}
				}
			}			
		} else if (inFile.getName().endsWith(".zip")) {
			ZipInputStream zipIn = new ZipInputStream(new FileInputStream(inFile));
			try {
			
			ZipEntry entry = zipIn.getNextEntry();

			while (entry != null) {
				String en = entry.getName();
				// Any folder path in the entry name is dropped first, matching getClassZipStream's
				// suffix test.
				String fn = new File(en).getName();
				if (fn.endsWith(".xml")) {
					String cn = fn.substring(0, fn.length()-4);
					try {
						classes.add(Class.forName(cn));						
					} catch (ClassNotFoundException e) {
						log.warn("Import class not found: "+cn+".  Ensure jars are on classpath");
					}
				}
		        entry = zipIn.getNextEntry();
			} 
			} finally {
				zipIn.close();
			}
		} else {
			throw new IOException("Expected a zip file or a directory: "+inName);
		}
		return classes;
	}
}
