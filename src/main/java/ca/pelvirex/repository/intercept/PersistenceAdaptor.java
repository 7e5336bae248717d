/*
 * Gives bodies to six listener callbacks that do no work: the void hooks are empty and the others
 * return this adaptor itself, so a subclass overrides only the ones it uses.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.notify.PersistenceListener;

public class PersistenceAdaptor implements PersistenceListener {

	public void onBeforeFetch(Transaction tx) {

	}

	public Object onAfterFetch(Transaction tx) {
		return this;
	}

	public Object onBeforeUpdate(Transaction tx) {
		return this;
	}

	public Object onAfterUpdate(boolean wasAdd, Transaction tx) {
		return this;
	}

	public void onBeforeRemove(Transaction tx) {

	}

	public void onAfterRemove(Transaction tx) {

	}

}
