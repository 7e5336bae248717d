/*
 * An unchecked exception for an operation that has no implementation, with or without a message.
 */
package ca.pelvirex.java.throwable;

public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super();
	}

	public NotImplementedException(String message) {
		super(message);
	}
}
