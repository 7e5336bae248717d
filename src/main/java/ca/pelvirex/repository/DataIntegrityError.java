package ca.pelvirex.repository;

/**
 * Indicates an inconsistent state in the repository.  This could mean that
 * the data is not true to the model used in the persistence implementation.
 * In most cases this can be fixed, but is usually fatal since it indicates
 * a bug.
 */
public class DataIntegrityError extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unchecked, so callers need not declare it. The no-argument form leaves both message and
	 * cause null.
	 */
	public DataIntegrityError() { ; }
	public DataIntegrityError(String message) {
		super(message);
	}
	
	public DataIntegrityError(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DataIntegrityError(Throwable cause) {
		super(cause);
	}
}
