/*
 * Implements the shared part of a pooled repository connection. Add, update and remove each run a
 * fixed sequence: repository interceptors, listener callbacks on the object itself, then a storage
 * step that subclasses supply (doAdd, doUpdate, doRemove, and removeAll per class). A short-lived
 * cache keyed by hash code maps plain objects to the persistent wrappers built for them, so a
 * later add or update of that object reuses the wrapper. Single-object reads and bulk removals
 * open and close their own transaction.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.repository.notify.PersistenceListener;
import ca.pelvirex.repository.notify.UpdateListener;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentObject;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class ObjectRepositoryConnectionImpl implements ObjectRepositoryConnection {

	private static final Logger log = Logger.getLogger(ObjectRepositoryConnectionImpl.class);
	
	private final ObjectRepositoryImpl repo;
	protected String realm;
	
	/**
	 * Maps an object's hash code to its persistent wrapper. Entries expire one minute after being
	 * written and at most 1000 are kept, so a lookup can miss even for an object stored earlier.
	 */
	private final ConcurrentMap<Object, Object> recentByHashCode = CacheBuilder.newBuilder()
			.expireAfterWrite(1, TimeUnit.MINUTES)
			.maximumSize(1000)
			.build()
			.asMap();

	public ObjectRepositoryConnectionImpl(String realm, ObjectRepository repo) {
		// The cast requires an ObjectRepositoryImpl, because the interceptor hooks used below are
		// defined only there; any other type fails here with ClassCastException.
		this.repo = (ObjectRepositoryImpl) repo;
		this.realm = realm;
	}
	
	public ObjectRepository getRepository() {
		return repo;
	}
	
	public void returnToRepository() {
		getRepository().returnConnection(this);
	}

	public <E> E getObject(QueryContext<E> ctx) throws ObjectRepositoryException, 
			NoSuchObjectException {
		// The transaction is always rolled back, even after a successful read, so nothing this
		// query touches is committed.
		Transaction tx = getTransaction();
		try {
			return getObject(ctx, tx);
		}
		finally {
			tx.rollbackTransaction();
		}
		
	}

	@Override
	public void removeAll(Class<?>... ofClass) throws ObjectRepositoryError {
		Transaction tx = getTransaction();
		boolean committed = false;
		try {
			// Classes are handled in array order within one transaction, committed at the end. An
			// exception stops the loop before any later class and rolls the transaction back.
			for (Class<?> curr : ofClass) {
				removeAll(curr, tx);
			}
			tx.commitTransaction();
			committed = true;
		}
		finally {
			if (!committed) {
				tx.rollbackTransaction();
			}
		}
	}
	
	/**
	 * Deletes every stored instance of one class inside the caller's transaction; committing is
	 * left to the caller.
	 */
	protected abstract void removeAll(Class<?> clazz, Transaction tx) throws ObjectRepositoryError;

	/**
	 * Called by the repository just before this connection goes back to the pool; it does nothing
	 * here, and subclasses may override it.
	 */
	public void onReturn() {
		;
	}

	@Override
	public final boolean remove(Object obj, Transaction tx) throws ObjectRepositoryError {
		// Null and non-persistent objects return false without running any hook or touching
		// storage.
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PersistentObject)) { 
			log.warn("Tried to remove a non-persistent object: " + obj.getClass().getName());
			return false;
		}
		PersistentObject asPO = (PersistentObject) obj;
		// Repository interceptors run before the object's own listener, and whatever they return
		// is the object that gets removed.
		asPO = repo.triggerBeforeRemove(asPO, tx);
		if (asPO instanceof PersistenceListener) {
			((PersistenceListener) asPO).onBeforeRemove(tx);
		}
		
		boolean removed = doRemove(asPO, tx);
		
		// After-remove hooks run only when the subclass reports a removal, in reverse order: the
		// object's listener first, then the interceptors.
		if (removed) {
			if (asPO instanceof PersistenceListener) {
				((PersistenceListener) asPO).onAfterRemove(tx);
			}
			asPO = repo.triggerAfterRemove(asPO, tx);
		}
		return removed;
	}
	
	@Override
	public final PersistentObject add(Object object, Transaction tx) throws ObjectRepositoryError {
		
		// A null object throws NullPointerException here. A cached wrapper that is still stored is
		// returned without running any hooks or storing the object again.
		PersistentObject recentlyAdded = (PersistentObject) recentByHashCode.get(object.hashCode());
		// A cached wrapper that is transient is ignored; a fresh wrapper is built below and
		// replaces the cache entry.
		if (recentlyAdded != null && !recentlyAdded.isTransient()) {
			return recentlyAdded;
		}
		
		PersistentObject pObj;
		// An object that is already persistent is used as is and is not cached; a plain object
		// gets a new wrapper cached under its hash code.
		if (object instanceof PersistentObject) {
			pObj = (PersistentObject) object;
		} else {
			pObj = (PersistentObject) new PersistentObjectBuilder(object).build();
			recentByHashCode.put(object.hashCode(), pObj);
		}
		
		// The order is interceptors, object listener, store, object listener, interceptors. A
		// listener that fails before the store is wrapped in ObjectRepositoryError, and nothing is
		// stored.
		pObj = repo.triggerBeforeUpdate(pObj, tx);
		
		if (pObj instanceof UpdateListener) {
			try {
				((UpdateListener)pObj).onBeforeUpdate(tx);
			}
			catch (Exception e) {
				throw new ObjectRepositoryError("Failure before update", e);
			}
		}
		
		// The resolved class, not the wrapper's runtime class, tells the subclass which type to
		// store the object as.
		doAdd(pObj, pObj.getResolvedClass(), tx);
		
		if (pObj instanceof UpdateListener) {
			((UpdateListener) pObj).onAfterUpdate(true, tx);
		}
		
		// The true flag tells interceptors that this object was added rather than updated.
		pObj = repo.triggerAfterUpdate(pObj, true, tx);
		return pObj;
	}

	protected abstract void doAdd(PersistentObject pObj, Class<?> ofClass, Transaction tx) 
			throws ObjectRepositoryError;

	protected abstract boolean doRemove(PersistentObject pObj, Transaction tx) 
			throws ObjectRepositoryError;

	@Override
	public final PersistentObject update(Object obj, Transaction tx) throws ObjectRepositoryError {

		// A plain object stored here recently is written over the row of its stored wrapper.
		PersistentObject recent = (PersistentObject) recentByHashCode.get(obj.hashCode());
		// On a cache hit for a plain object, Repo.setKey receives the cached wrapper's key, and
		// its result replaces obj for the checks below.
		if (recent != null && !recent.isTransient() && !(obj instanceof PersistentObject)) {
			obj = Repo.setKey(obj, recent.getKey());
		}
		
		// Anything still not persistent is treated as new and goes through add.
		if (!(obj instanceof PersistentObject)) {
			return add(obj, tx);
		}
		else {
			PersistentObject asPO = (PersistentObject) obj;
			Class<?> asClass = obj.getClass();
			// For a proxy, the resolved class is stored instead of the proxy's own runtime class.
			if (obj instanceof Proxy) {
				asClass = ((Proxy) obj).getResolvedClass();
			}
			
			asPO = repo.triggerBeforeUpdate(asPO, tx);
			
			// Trigger update hooks.
			if (asPO instanceof PersistenceListener) {
				try {
					((PersistenceListener) asPO).onBeforeUpdate(tx);
				}
				catch (Exception e) {
					throw new ObjectRepositoryError("Failure before update", e);
				}
			}
			
			// Reached only if every before-update hook succeeded. The after hooks below get false,
			// marking this as an update rather than an add.
			doUpdate(asPO, asClass, tx);
			
			// Trigger post-update hooks
			if (asPO instanceof PersistenceListener) {
				((PersistenceListener) asPO).onAfterUpdate(false, tx);
			}
			
			asPO = repo.triggerAfterUpdate(asPO, false, tx);
			
			recentByHashCode.put(obj.hashCode() + "", asPO);
			return asPO;
		}
	}


	protected abstract void doUpdate(PersistentObject pObj, Class<?> obj, Transaction tx) 
			throws ObjectRepositoryError;

}
