/*
 * Checks while the command line is parsed that the option's value names a class Class.forName can
 * load, and later returns that loaded class.
 */
package ca.pelvirex.java.spec.argument;

/**
 * An option whose value names a class.
 */
public class ClassArgument extends Argument {

	protected ClassArgument(String[] names, String description) {
		super(names, description);
	}

	public Class<?> getClassValue(ArgumentContext ctx) throws ClassNotFoundException {
		String name = getStringValue(ctx);
		// No value given returns null without any lookup.
		return name == null ? null : Class.forName(name);
	}

	@Override
	String check(String value) {
		try {
			// Class.forName also initializes the class and runs its static initializers.
			Class.forName(value);
			return null;
		} catch (ClassNotFoundException e) {
			return "class not found: " + value;
		}
	}
}
