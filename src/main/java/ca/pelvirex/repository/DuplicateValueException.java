/*
 * Checked repository exception for a duplicate value, carrying only a message.
 */
package ca.pelvirex.repository;

public class DuplicateValueException extends ObjectRepositoryException {
	
	private static final long serialVersionUID = 1L;
	
	public DuplicateValueException(String message) {
		super(message);
	}
}
