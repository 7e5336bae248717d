/*
 * Callbacks run before and after a fetch within a transaction.
 */
package ca.pelvirex.repository.notify;

import ca.pelvirex.repository.Transaction;

public interface FetchListener {
	public void onBeforeFetch(Transaction tx);
	public Object onAfterFetch(Transaction tx);
}
