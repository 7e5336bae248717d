/*
 * Keeps the single JSQL mapping registry, which decides which classes can be mapped and builds
 * JSQLPackageMapping objects for each package. Static helpers fetch a class mapping without
 * checked exceptions and cast it to JSQLClassMapping for repository code.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.MappingsImpl;
import ca.pelvirex.java.mapping.MappingsManager;
import ca.pelvirex.java.mapping.PackageMappingImpl;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.util.PersistentObject;

import java.io.InvalidClassException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class JSQLMappings extends MappingsImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private static JSQLMappings instance;
	private static Logger log = Logger.getLogger(JSQLMappings.class);

	public JSQLMappings() {
		// Each constructed instance replaces the static one, so the most recently created registry
		// is the one getInstance returns.
		instance = this;
	}

	public static JSQLMappings getInstance() {
		if (instance == null) {
			// Loaded lazily from MappingsManager only when no instance has been constructed yet.
			instance = (JSQLMappings) MappingsManager.getMappings(JSQLMappings.class);
		}
		return instance;
	}

	protected PackageMappingImpl constructPackageMapping(Package forPackage) {
		return new JSQLPackageMapping(forPackage);
	}

	public boolean isMapable(Class<?> classToMap) {
		// Classes that do not eventually implement PersistentObject are rejected and logged at
		// debug level.
		if (!ReflectionCache.getCache(classToMap).eventuallyImplements(
				PersistentObject.class)) {
			// we only map PersistentObjects
			log.debug("Skipping " + classToMap.getName() + " as it is not a "
					+ PersistentObject.class.getName());
			return false;
		}
		return true;
	}

	// wraps the checked InvalidClassException in an unchecked error
	public static ClassMapping getMappingQuiet(Class<?> forClass) {
		try {
			return getInstance().getClassMapping( forClass);
		} catch (InvalidClassException e) {
			throw new ObjectRepositoryError("Bad class: "
					+ forClass.getName(), e);
		}
	}

	public static JSQLClassMapping getJSQLMappingQuiet(Class<?> forClass) {
		// The cast holds because the package mappings built by this registry construct
		// JSQLClassMapping objects.
		return (JSQLClassMapping) getMappingQuiet(forClass);
	}

}
