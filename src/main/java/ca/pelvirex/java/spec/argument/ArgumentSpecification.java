package ca.pelvirex.java.spec.argument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The options a program takes, and the parsing of its command line against them.
 */
public class ArgumentSpecification {

	private final String description;
	private final List<Argument> arguments = new ArrayList<Argument>();
	private Argument helpArg;

	public ArgumentSpecification(String description) {
		this.description = description;
	}

	public Argument specArg(String name, String description) {
		return specArg(new String[] { name }, description);
	}

	public Argument specArg(String name, String description, String dflt) {
		Argument result = specArg(name, description);
		result.setInstanceValue(dflt);
		return result;
	}

	public Argument specArg(String name, String description, Class<?> type) {
		return specArg(new String[] { name }, description, type);
	}

	public Argument specArg(String[] names, String description) {
		return specArg(names, description, String.class);
	}

	/** An option of the type: Class.class gives a ClassArgument, File.class a FileArgument. */
	public Argument specArg(String[] names, String description, Class<?> type) {
		Argument result;
		if (type == Class.class) {
			result = new ClassArgument(names, description);
		} else if (type == File.class) {
			result = new FileArgument(names, description);
		} else {
			result = new Argument(names, description);
		}
		arguments.add(result);
		return result;
	}

	public void addHelpArg() {
		helpArg = specArg(new String[] { "--help", "-?" }, "Show this help.");
		helpArg.setIsUnary();
	}

	public String getUsage() {
		StringBuilder result = new StringBuilder(description).append("\nOptions:");
		for (Argument a : arguments) {
			result.append("\n  ").append(a.usage());
		}
		return result.toString();
	}

	/**
	 * Parses the command line. An unknown option, a missing value, a bad value or a missing
	 * required option throws IllegalArgumentException with the usage; the help option prints the
	 * usage and ends the program.
	 */
	public ArgumentContext createArgumentContext(String[] args) throws IllegalArgumentException {
		ArgumentContext ctx = new ArgumentContext();
		for (int i = 0; i < args.length; i++) {
			Argument arg = find(args[i]);
			if (arg == null) {
				throw usageError("Unknown option: " + args[i]);
			}
			String value = null;
			if (!arg.isUnary()) {
				if (++i == args.length) {
					throw usageError("Missing value for: " + args[i - 1]);
				}
				value = args[i];
				String problem = arg.check(value);
				if (problem != null) {
					throw usageError(args[i - 1] + ": " + problem);
				}
			}
			ctx.given.put(arg, value);
		}
		if (helpArg != null && helpArg.isProvided(ctx)) {
			System.out.println(getUsage());
			System.exit(0);
		}
		for (Argument a : arguments) {
			if (a.isRequired() && !a.isProvided(ctx)) {
				throw usageError("Missing option: " + a.names[0]);
			}
		}
		return ctx;
	}

	private Argument find(String name) {
		for (Argument a : arguments) {
			if (a.hasName(name)) {
				return a;
			}
		}
		return null;
	}

	private IllegalArgumentException usageError(String message) {
		return new IllegalArgumentException(message + "\n" + getUsage());
	}
}
