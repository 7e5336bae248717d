package ca.pelvirex.java.config.entry;

import java.io.File;

/**
 * A configuration entry naming a file. A value set here replaces the configured one.
 */
public class FileConfigurationEntry extends ConfigurationEntry {

	private File value;

	public FileConfigurationEntry(String name, String defaultPath, boolean isFile, String description) {
		super(name, defaultPath, description);
	}

	public File getFileValue() {
		if (value != null) {
			return value;
		}
		String path = getStringValue();
		return path == null ? null : new File(path);
	}

	public void setValue(File value) {
		this.value = value;
	}
}
