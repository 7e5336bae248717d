package ca.pelvirex.repository.io;

import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.Repository;

import java.util.List;

/**
 * Creates the exporters of the default repository.
 */
public class RepositoryIO {

	/** An exporter of the first registered Exporter class, writing to outName. */
	public static Exporter createExporter(String outName) {
		List<Class<Exporter>> classes = ResourceValue.loadRegisteredClasses(Exporter.class);
		for (Class<Exporter> c : classes) {
			try {
				return c.getConstructor(ObjectRepository.class, String.class).newInstance(Repository.getRepository(), outName);
			} catch (ReflectiveOperationException e) {
				// not an exporter that can be made this way; the next one is tried
			}
		}
		throw new IllegalStateException("No Exporter is registered under META-INF/services/" + Exporter.class.getName());
	}
}
