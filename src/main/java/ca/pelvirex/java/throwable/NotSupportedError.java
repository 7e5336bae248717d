package ca.pelvirex.java.throwable;

/**
 * Thrown where an operation is not supported by the implementation at hand.
 */
public class NotSupportedError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotSupportedError() {
		super();
	}

	public NotSupportedError(String message) {
		super(message);
	}
}
