/*
 * Checked repository exception that keeps an optional nested throwable in its own field and folds
 * it into the message and the stack-trace output.
 */
package ca.pelvirex.repository;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ObjectRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	private Throwable nested = null;

	public ObjectRepositoryException(String message) {
		super(message);
	}

	public ObjectRepositoryException(String message, Throwable nested) {
		this(message);
		this.nested = nested;
	}

	public Throwable getNestedException() {
		return nested;
	}

	public void printStackTrace(PrintWriter out) {
		super.printStackTrace(out);
		// The nested trace is printed after this exception's own trace, under a "nested
		// exception:" heading.
		if (nested != null) {
			out.println("nested exception: ");
			nested.printStackTrace(out);
		}
	}

	public void printStackTrace(PrintStream out) {
		super.printStackTrace(out);
		if (nested != null) {
			out.println("nested exception: ");
			nested.printStackTrace(out);
		}
	}

	public String getMessage() {
		String result = super.getMessage();

		if (nested != null) {
			// For example, message "Lookup failed" with nested message "timeout" gives "Lookup
			// failed -- Nested exception message: timeout".
			result += " -- Nested exception message: " + nested.getMessage();
		}
		return result;
	}
}
