package ca.pelvirex.java.resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the registration lists: a registered base type lists its implementations in the
 * classpath resource META-INF/services/&lt;base type's name&gt;, one class name a line.
 */
public class ResourceValue {

	private static final Logger log = Logger.getLogger(ResourceValue.class);

	/** The classes listed for base, in the order of the resources and their lines. */
	@SuppressWarnings("unchecked")
	public static <T> List<Class<T>> loadRegisteredClasses(Class<T> base) {
		List<Class<T>> result = new ArrayList<Class<T>>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Enumeration<URL> lists = loader.getResources("META-INF/services/" + base.getName());
			while (lists.hasMoreElements()) {
				URL list = lists.nextElement();
				BufferedReader in = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8));
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						line = line.replaceAll("#.*", "").trim();
						if (line.length() == 0) {
							continue;
						}
						try {
							Class<?> c = Class.forName(line, true, loader);
							if (base.isAssignableFrom(c) && !result.contains(c)) {
								result.add((Class<T>) c);
							} else if (!base.isAssignableFrom(c)) {
								log.warn(line + " is not a " + base.getName() + " (" + list + ")");
							}
						} catch (ClassNotFoundException e) {
							log.warn("Registered class not found: " + line + " (" + list + ")");
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			log.error("Error reading registrations of: " + base.getName(), e);
		}
		return result;
	}

	/** A new instance of each concrete class listed for base, by its no-arg constructor. */
	public static <T> List<T> loadRegisteredInstances(Class<T> base) {
		List<T> result = new ArrayList<T>();
		for (Class<T> c : loadRegisteredClasses(base)) {
			if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
				continue;
			}
			try {
				result.add(c.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				log.error("Cannot create registered: " + c.getName(), e);
			}
		}
		return result;
	}
}
