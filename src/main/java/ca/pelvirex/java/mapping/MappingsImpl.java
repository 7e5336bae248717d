package ca.pelvirex.java.mapping;

import ca.pelvirex.java.proxy.Proxy;

import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one mapping per class, built on first request by the package's mapping and then
 * initialised. A proxy class is mapped as the class it stands for.
 */
public class MappingsImpl {

	private transient Map<Class<?>, ClassMappingImpl> classMappings = new HashMap<Class<?>, ClassMappingImpl>();
	private transient Map<Package, PackageMappingImpl> packageMappings = new HashMap<Package, PackageMappingImpl>();

	protected MappingsImpl() {
	}

	public synchronized ClassMapping getClassMapping(Class<?> forClass) throws InvalidClassException {
		while (Proxy.class.isAssignableFrom(forClass) && forClass.getSuperclass() != null) {
			forClass = forClass.getSuperclass();
		}
		ClassMappingImpl result = classMappings.get(forClass);
		if (result == null) {
			result = getPackageMapping(forClass.getPackage()).mapClass(forClass);
			// Listed before init, so that a class whose fields lead back to it finds its mapping.
			classMappings.put(forClass, result);
			try {
				result.init();
			} catch (RuntimeException e) {
				classMappings.remove(forClass);
				throw e;
			}
		}
		return result;
	}

	public synchronized PackageMappingImpl getPackageMapping(Package forPackage) {
		PackageMappingImpl result = packageMappings.get(forPackage);
		if (result == null) {
			result = constructPackageMapping(forPackage);
			packageMappings.put(forPackage, result);
		}
		return result;
	}

	protected PackageMappingImpl constructPackageMapping(Package forPackage) {
		return new PackageMappingImpl(forPackage);
	}

	/** Whether the class is one that these mappings are meant for. */
	public boolean isMapable(Class<?> classToMap) {
		return true;
	}
}
