/*
 * Implements all three interceptor contracts with pass-through hooks: init does nothing, and each
 * before and after method returns the object it was given unchanged. The class is abstract, so it
 * is used by extending it, and a subclass overrides only the hooks whose returned object should
 * differ.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;

public abstract class RepositoryInterceptorAdaptor implements RepositoryInterceptor {

	public void init(ObjectRepository repo) throws Throwable {
	}

	@Override
	public PersistentObject beforeFetch(PersistentObject fetched, Transaction tx) {
		return fetched;
	}

	@Override
	public PersistentObject afterFetch(PersistentObject fetched, Transaction tx) {
		return fetched;
	}

	@Override
	public PersistentObject beforeRemove(PersistentObject toRemove, Transaction tx) {
		return toRemove;
	}

	@Override
	public PersistentObject afterRemove(PersistentObject removed, Transaction tx) {
		return removed;
	}

	@Override
	public PersistentObject beforeUpdate(PersistentObject toUpdate, Transaction tx) {
		return toUpdate;
	}

	@Override
	public PersistentObject afterUpdate(PersistentObject updated, boolean wasAdded, Transaction tx) {
		return updated;
	}

}
