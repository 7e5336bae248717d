/*
 * Plain string configuration entry. The list constructor joins its defaults with ';' so that
 * getStringValues() splits them back; for example [a, b] is stored as "a;b".
 */
package ca.pelvirex.java.config.entry;

import java.util.List;

public class StringConfigurationEntry extends ConfigurationEntry {

	public StringConfigurationEntry(String name, String defaultValue, String description) {
		super(name, defaultValue, description);
	}

	public StringConfigurationEntry(String name, List<String> defaultValues, String description) {
		super(name, String.join(LIST_SEPARATOR, defaultValues), description);
	}
}
