/*
 * Creates the per-package mapping that builds a JSQLClassMapping for each class and stores those
 * mappings in its XML form under the JSQLClassMapping element type.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.mapping.ClassMappingImpl;
import ca.pelvirex.java.mapping.FieldMappingImpl.CollectionTypeOverride;
import ca.pelvirex.java.mapping.MapTo.XMLMapTo;
import ca.pelvirex.java.mapping.PackageMappingImpl;

import java.io.InvalidClassException;

import org.apache.log4j.Logger;

@XMLMapTo("xsql")
@CollectionTypeOverride({ "classMappings:JSQLClassMapping" })
public class JSQLPackageMapping extends PackageMappingImpl {

	private final transient long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(JSQLPackageMapping.class);

	protected JSQLPackageMapping() {
	}

	public JSQLPackageMapping(Package forPackage) {
		super(forPackage);
	}

	private long getVersion() {
		return 1;
	}

	protected ClassMappingImpl constructClassMapping(Class<?> classToMap)
			throws InvalidClassException {
		// Interfaces are refused with InvalidClassException, which JSQLMappings.getMappingQuiet
		// turns into ObjectRepositoryError.
		if (classToMap.isInterface()) {
			throw new InvalidClassException("Skipping "
					+ classToMap.getName() + " as it is an interface");
		}
		// Deprecated classes are still mapped; the only effect is a warning in the log.
		if (classToMap.getAnnotation(Deprecated.class) != null) {
			log
					.warn("Getting class mapping for deprecated class: "
							+ classToMap.getName());
		}
		return new JSQLClassMapping(this, classToMap);
	}

}
