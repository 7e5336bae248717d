package ca.pelvirex.java.run;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import org.apache.log4j.Logger;

/**
 * The start of a command line program. A subclass sets mainClass in a static block and is started
 * through this main: it is created, specifies its arguments, and runs with the parsed command
 * line. A failure is reported and ends the program with status 1.
 */
public abstract class Application {

	protected static Class<?> mainClass;
	protected static Logger log = Logger.getLogger(Application.class);

	private final String description;

	protected Application(String description) {
		this.description = description;
	}

	/** Declares the program's options; none by default. */
	protected void specifyArguments(ArgumentSpecification spec) {
	}

	protected abstract void run(ArgumentContext ctx) throws Throwable;

	public static void main(String[] args) {
		try {
			if (mainClass == null) {
				mainClass = Class.forName(System.getProperty("sun.java.command").split(" ")[0]);
			}
			Application app = (Application) mainClass.getDeclaredConstructor().newInstance();
			ArgumentSpecification spec = new ArgumentSpecification(app.description);
			app.specifyArguments(spec);
			spec.addHelpArg();
			ArgumentContext ctx;
			try {
				ctx = spec.createArgumentContext(args);
			} catch (IllegalArgumentException e) {
				System.err.println(e.getMessage());
				System.exit(1);
				return;
			}
			app.run(ctx);
		} catch (Throwable t) {
			log.error("Failed: " + t, t);
			System.exit(1);
		}
	}
}
