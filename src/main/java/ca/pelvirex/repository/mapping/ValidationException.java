/*
 * Subclass of ObjectRepositoryException carrying only a message, passed unchanged to its parent
 * constructor.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.ObjectRepositoryException;

public class ValidationException extends ObjectRepositoryException {
	private static final long serialVersionUID = 1L;

	public ValidationException(String msg) {
		super(msg);
	}

}
