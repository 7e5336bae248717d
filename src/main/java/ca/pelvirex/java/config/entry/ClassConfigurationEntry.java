package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration entry naming a class, or a list of classes, that must extend a base type.
 */
public class ClassConfigurationEntry extends ConfigurationEntry {

	private final Class<?> base;

	public ClassConfigurationEntry(String name, String defaultClassName, String description) {
		super(name, defaultClassName, description);
		base = Object.class;
	}

	public ClassConfigurationEntry(String name, Class<?> defaultClass, String description) {
		this(name, defaultClass, Object.class, description);
	}

	public ClassConfigurationEntry(String name, Class<?> defaultClass, Class<?> base, String description) {
		super(name, defaultClass == null ? null : defaultClass.getName(), description);
		this.base = base;
	}

	public Class<?> getClassValue() {
		String className = getStringValue();
		return className == null ? null : loadClass(className);
	}

	/**
	 * The classes listed under "realm:name" for the realm, else under the entry itself; a null
	 * realm takes the entry's own list.
	 */
	public List<Class<?>> getMappedClassValues(String realm) {
		List<String> names = getStringValues();
		if (realm != null && System.getProperty(realm + ":" + getName()) != null) {
			names = new StringConfigurationEntry(realm + ":" + getName(), (String) null, getDescription()).getStringValues();
		}
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (String className : names) {
			result.add(loadClass(className.trim()));
		}
		return result;
	}

	/** A new instance of the configured class. */
	public Object getInstance() throws InstantiationException, IllegalAccessException {
		try {
			return getClassValue().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			InstantiationException ie = new InstantiationException("Cannot create: " + getStringValue());
			ie.initCause(e);
			throw ie;
		}
	}

	private Class<?> loadClass(String className) {
		try {
			Class<?> result = Class.forName(className);
			if (!base.isAssignableFrom(result)) {
				throw new ConfigurationException(className + " is not a " + base.getName() + " in: " + this);
			}
			return result;
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Class not found: " + className + " in: " + this, e);
		}
	}
}
