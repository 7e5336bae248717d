package ca.pelvirex.java.spec.argument;

import java.io.File;

/**
 * An option whose value is a file's path.
 */
public class FileArgument extends Argument {

	private boolean mustExist = false;

	protected FileArgument(String[] names, String description) {
		super(names, description);
	}

	/** A path given on the command line must name an existing file. */
	public void setMustExist() {
		mustExist = true;
	}

	public File getFileValue(ArgumentContext ctx) {
		String path = getStringValue(ctx);
		return path == null ? null : new File(path);
	}

	@Override
	String check(String value) {
		return mustExist && !new File(value).exists() ? "no such file: " + value : null;
	}
}
