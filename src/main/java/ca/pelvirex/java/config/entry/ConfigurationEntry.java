package ca.pelvirex.java.config.entry;

import ca.pelvirex.java.config.ConfigurationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named configuration value. The value is the Java system property of the entry's name, else
 * the entry's default. A list value separates its items with ';', and a per-realm item is written
 * "realm,value"; an item with no realm is the default.
 */
public abstract class ConfigurationEntry {

	public static final String LIST_SEPARATOR = ";";

	private final String name;
	private final String description;
	private final String defaultValue;

	protected ConfigurationEntry(String name, String defaultValue, String description) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Object getValue() {
		return getStringValue();
	}

	public String getStringValue() {
		return System.getProperty(name, defaultValue);
	}

	public List<String> getStringValues() {
		String value = getStringValue();
		if (value == null) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(value.split(LIST_SEPARATOR)));
	}

	public boolean assigned() {
		return getStringValue() != null;
	}

	public boolean isAssigned() {
		return assigned();
	}

	/** The value given for the realm ("realm,value"), else the item with no realm. */
	public String getMappedValue(String realm) {
		String result = getMappedValue(realm, null);
		if (result == null) {
			throw new ConfigurationException("No value for realm '" + realm + "' in: " + this);
		}
		return result;
	}

	public String getMappedValue(String realm, String dflt) {
		String unmapped = null;
		for (String item : getStringValues()) {
			int pos = item.indexOf(',');
			if (pos > -1 && item.substring(0, pos).equals(realm)) {
				return item.substring(pos + 1);
			}
			if (pos == -1 && unmapped == null) {
				unmapped = item;
			}
		}
		return unmapped != null ? unmapped : dflt;
	}

	@Override
	public String toString() {
		return name;
	}
}
