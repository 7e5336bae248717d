/*
 * Update callbacks: the before hook may throw, and the after hook is told whether the update was
 * an add.
 */
package ca.pelvirex.repository.notify;

import ca.pelvirex.repository.Transaction;

public interface UpdateListener {
	public Object onBeforeUpdate(Transaction tx) throws Exception;
	public Object onAfterUpdate(boolean wasAdd, Transaction tx);
}
