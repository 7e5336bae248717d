package ca.pelvirex.java.spec.argument;

import java.util.Arrays;

/**
 * One command line option, known by one or more names such as -u and --user.
 */
public class Argument {

	final String[] names;
	final String description;
	private String instanceValue;
	private boolean optional = false;
	private boolean unary = false;

	protected Argument(String[] names, String description) {
		this.names = names;
		this.description = description;
	}

	public void setIsOptional() {
		optional = true;
	}

	/** The option takes no value; it is a flag and so optional. */
	public void setIsUnary() {
		unary = true;
		optional = true;
	}

	/** The option is a flag that may be given once. */
	public void setIsSingleton() {
		setIsUnary();
	}

	/** The value when the option is not given. */
	public void setInstanceValue(String value) {
		instanceValue = value;
	}

	boolean isUnary() {
		return unary;
	}

	/** Must be on the command line: neither optional nor with a default. */
	boolean isRequired() {
		return !optional && instanceValue == null;
	}

	boolean hasName(String name) {
		return Arrays.asList(names).contains(name);
	}

	/** The given value, else the default, else null. */
	public String getStringValue(ArgumentContext ctx) {
		return ctx.given.containsKey(this) ? ctx.given.get(this) : instanceValue;
	}

	public String getValueAsString(ArgumentContext ctx) {
		return getStringValue(ctx);
	}

	public boolean isProvided(ArgumentContext ctx) {
		return ctx.given.containsKey(this);
	}

	/** Checks a given value; the message tells what is wrong, null when it is fine. */
	String check(String value) {
		return null;
	}

	String usage() {
		return String.join(", ", names) + (unary ? "" : " <value>") + (instanceValue != null ? " (default: " + instanceValue + ")" : "")
				+ (isRequired() ? " (required)" : "") + "\n\t" + description;
	}
}
