/*
 * Extends NotImplementedException, so a handler catching that type also catches this one.
 */
package ca.pelvirex.java.throwable;

public class NotYetImplementedException extends NotImplementedException {

	private static final long serialVersionUID = 1L;

	public NotYetImplementedException() {
		super();
	}

	public NotYetImplementedException(String message) {
		super(message);
	}
}
