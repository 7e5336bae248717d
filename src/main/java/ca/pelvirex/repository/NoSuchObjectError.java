package ca.pelvirex.repository;

/**
 * Thrown when an object could not be found.
 */
public class NoSuchObjectError extends ObjectRepositoryError {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unchecked counterpart of NoSuchObjectException. It carries only a message and no cause.
	 */
	public NoSuchObjectError(String msg) {
		super(msg);
	}
	
}
