/*
 * Builds and records the mappings of one package's classes: mapClass makes a class mapping through
 * the overridable constructClassMapping and adds it to this package's list, leaving its
 * initialisation to the caller.
 */
package ca.pelvirex.java.mapping;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;

public class PackageMappingImpl implements PackageMapping {

	protected Package forPackage;
	protected List<ClassMappingImpl> classMappings = new ArrayList<ClassMappingImpl>();

	/**
	 * Leaves forPackage null until something sets it.
	 */
	protected PackageMappingImpl() {
	}

	public PackageMappingImpl(Package forPackage) {
		this.forPackage = forPackage;
	}

	/** Builds the mapping of a class of this package; the caller initialises it. */
	protected ClassMappingImpl constructClassMapping(Class<?> classToMap) throws InvalidClassException {
		return new ClassMappingImpl(this, classToMap);
	}

	ClassMappingImpl mapClass(Class<?> classToMap) throws InvalidClassException {
		ClassMappingImpl result = constructClassMapping(classToMap);
		classMappings.add(result);
		return result;
	}
}
