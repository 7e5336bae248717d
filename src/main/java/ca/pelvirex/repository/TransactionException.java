package ca.pelvirex.repository;

/**
 * A transaction could not begin, commit or roll back.
 */
public class TransactionException extends ObjectRepositoryError {

	private static final long serialVersionUID = 1L;

	public TransactionException(String msg, Throwable e) {
		super(msg, e);
	}
}
