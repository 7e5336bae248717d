/*
 * A single deferred change, run by SerializingTransaction when it commits.
 */
package ca.pelvirex.repository.serializing;

import ca.pelvirex.repository.ObjectRepositoryException;

public interface TransactionOperation {
	void execute() throws ObjectRepositoryException;
}
