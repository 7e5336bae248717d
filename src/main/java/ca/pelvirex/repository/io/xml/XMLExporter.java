/*
 * Writes repository objects as XML fragments, one "item" element per object, to output streams
 * supplied by the base exporter. Before an object is serialized, each of its persistent-object
 * fields is rewritten in place. The referenced object's key is added to the required-key list for
 * its class. The reference is then replaced by a freshly constructed instance that carries only
 * that key, so the item holds references as keys rather than as nested objects. The "item" element
 * name and the missing XML declaration matter to XMLImporter, which finds objects by lines
 * starting with "<item".
 */
package ca.pelvirex.repository.io.xml;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.io.Exporter;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.util.PersistentObjectImpl;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class XMLExporter extends Exporter {
	private static final Logger log = LogManager.declareLogger();
	public class ExportInstance {
		Class<?> ofClass;
		Object key;

		public ExportInstance(Class<?> ofClass, Object key) {
			this.ofClass = ofClass;
			this.key = key;
		}

	}
	
	private final Map<String, PrintWriter> customOutsByName = new HashMap<String, PrintWriter>();
	
	public XMLExporter(ObjectRepository repo, String outName) {
		super(repo,outName);
		
	}
	
	@Override
	protected void exportObject(PersistentObject obj, JSQLClassMapping mapping) throws IOException {
		OutputStream out = getOutForClass(obj.getResolvedClass());
		// Register keys of referenced persistent objects and replace the references with key-only instances.
		for (JSQLFieldMapping fm : mapping.getJSQLFieldMappings()) {
			if (fm.isPersistentObject()) {
				try {
					Object fieldVal = fm.get(obj);
					if (fieldVal != null) {
						if (fieldVal instanceof List) {
							try {
								List<Object> toAdd = new ArrayList<Object>();
								List<Object> coll = (List<Object>) fieldVal;
								for (Object colObj : coll) {
									if (colObj instanceof PersistentObject) {
										PersistentObject colPO = (PersistentObject)colObj;
										if (colPO.getKey()!=null) {
											List<Object> keys = getRequiredKeys(colObj.getClass());
											// The required-key list is checked first, so a key is
											// registered once per class however many objects
											// reference it.
											if (!keys.contains(colPO.getKey())) {
												keys.add(colPO.getKey());
											}											
											// construct(true) builds an empty instance of the
											// element's own class; only PersistentObjectImpl
											// instances can take a key, so other instances never
											// reach toAdd.
											PersistentObject newInst = (PersistentObject)ReflectionCache.getCache(colObj.getClass()).construct(true);
											if (newInst instanceof PersistentObjectImpl) {
												((PersistentObjectImpl)newInst).setKey(colPO.getKey());
												toAdd.add(newInst);
											}
										}
									}
								}
								//swap out
								if (!toAdd.isEmpty()) {
									// The list is changed in place rather than through fm.set;
									// once any element was swapped, it holds only the key-only
									// instances, so elements with no key or not persistent are
									// dropped.
									coll.clear();
									coll.addAll(toAdd);
								}
							} catch (Throwable t) {
								// A failure in one list is logged and the remaining fields are
								// still processed.
								log.warn("Error manipulating list: " + obj.getClass().getName() + ":" + obj.getKey()+":"+fm.getName(),t);
							}
						} else {
							PersistentObject fieldPO = (PersistentObject)fieldVal;
							List<Object> keys = getRequiredKeys(fieldVal.getClass());
							if (!keys.contains(fieldPO.getKey())) {
								keys.add(fieldPO.getKey());
							}
							PersistentObject newInst = (PersistentObject)ReflectionCache.getCache(fieldPO.getClass()).construct(true);
							
							if (newInst instanceof PersistentObjectImpl) {
								((PersistentObjectImpl)newInst).setKey(fieldPO.getKey());
								// Unlike the list case, the field itself is reassigned, so obj
								// keeps the key-only instance after export.
								fm.set(obj, newInst);
							}
						}
					}					
				} catch (Exception e){
					log.warn("Error registering required key",e);
				}
			}
		}
		ClassTransformer xform = new ClassTransformer(obj);
		xform.suppressXMLDeclaration();
		xform.setElementName("item");
		try {
			xform.to(out);
		} catch (Throwable t) {
			log.warn("Error exporting "+obj.getClass()+":"+obj.getKey(),t);
		}
		// Flushed after every object, whether or not serialization succeeded.
		out.flush();
		
	}

	@Override
	protected File getOutputFileForPrefix(File outDir, String prefix) {
		return new File(outDir, prefix+".xml");
	}

	@Override
	protected void exportCustomValues(CustomExport custom, List<Object> objVals)
			throws IOException {
		// Custom values go out as one XML document for the whole list, without the "item" element
		// name used for objects.
		ClassTransformer xform = new ClassTransformer(objVals);
		xform.suppressXMLDeclaration();
		xform.to(custom.getOut());
	}
	
}
