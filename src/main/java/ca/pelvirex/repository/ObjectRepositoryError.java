package ca.pelvirex.repository;

public class ObjectRepositoryError extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new error with the given nested exception describing whats
	 * going on.
	 * @param e
	 */
	public ObjectRepositoryError(Throwable e) {
		// e must not be null, since its message is read to build this one.
		super("Error accessing repository: " + e.getMessage(), e);
	}
	
	public ObjectRepositoryError(String msg, Throwable e) {
		super(msg, e);
	}
	
	public ObjectRepositoryError(String msg) {
		super(msg);
	}
}
