/*
 * Two callbacks around a removal, each given the active transaction.
 */
package ca.pelvirex.repository.notify;

import ca.pelvirex.repository.Transaction;

public interface RemoveListener {
	public void onBeforeRemove(Transaction tx);
	public void onAfterRemove(Transaction tx);
}
