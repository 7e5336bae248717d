package ca.pelvirex.repository;

import ca.pelvirex.repository.query.QueryContext;

/**
 * Thrown when an object could not be found.
 */
public class NoSuchObjectException extends ObjectRepositoryException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs this error with a human-readable description of the query.
	 * @param context
	 */
	public NoSuchObjectException(QueryContext context) {
		// The query is described through string concatenation, so a null context prints as "null"
		// rather than failing.
		super("Could not find object using query: " + context);
	}
	
	/**
	 * Constructs this error with the given msg and described by nested.
	 * @param msg
	 * @param nested
	 */
	public NoSuchObjectException(String msg, Throwable nested) { 
		// The nested throwable is kept by ObjectRepositoryException in its own field, not as the
		// standard cause.
		super(msg, nested);
	}
	
	/**
	 * Constructs this error with just a message.  In some cases,
	 * it makes sense to have something descriptive, but for which no single
	 * exception is responsible.
	 * @param msg message describing the missing object somehow.
	 */
	public NoSuchObjectException(String msg) { 
		super(msg);
	}
}
