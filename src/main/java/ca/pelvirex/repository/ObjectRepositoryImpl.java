/*
 * Base repository that pools connections made by the subclass's createConnection and holds the
 * interceptor lists that connections call around add, update, remove and fetch. init must run
 * first: it calls doInit, makes this the default repository if none exists, and sorts each
 * registered interceptor into the lists for the interfaces it implements. exec takes a connection,
 * runs a runnable in one transaction, commits or rolls back, and always returns the connection. It
 * also keeps per-class free lists of recycled persistent objects.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.collection.pool.Pool;
import ca.pelvirex.java.collection.pool.PoolImpl;
import ca.pelvirex.java.notify.condition.NotificationManager;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.repository.intercept.FetchInterceptor;
import ca.pelvirex.repository.intercept.RemoveInterceptor;
import ca.pelvirex.repository.intercept.RepoInterceptor;
import ca.pelvirex.repository.intercept.UpdateInterceptor;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.util.PersistentObjectImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class ObjectRepositoryImpl implements ObjectRepository {
	
	private final Pool pool = new ConnectionPool();
    /**
     * Starts as the manager from NotificationManager.getManager and can be replaced through
     * setNotificationManager.
     */
    private NotificationManager notifyMgr = NotificationManager.getManager();
    protected String realm = null;
    /**
     * Free lists of recycled persistent objects, keyed by runtime class; recycle fills them and
     * takeRecycled drains them from the front.
     */
    private final Map<Class<?>, List<PersistentObjectImpl>> objectsByClass = new HashMap<Class<?>, List<PersistentObjectImpl>>();
    private boolean isInitialized = false;
    private final List<FetchInterceptor> fetchListeners = new ArrayList<FetchInterceptor>();
    private final List<RemoveInterceptor> removeListeners = new ArrayList<RemoveInterceptor>();
    private final List<UpdateInterceptor> updateListeners = new ArrayList<UpdateInterceptor>();
	private static final Logger log = Logger.getLogger(ObjectRepositoryImpl.class);

	public void setRealm(String realm) {
		this.realm = realm;
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	public final void init() throws ObjectRepositoryException { 
		// A second call returns at once, so doInit and interceptor loading happen once per
		// instance.
		if (isInitialized) return;
		doInit();
		if (!Repository.hasDefaultRepository()) {
			Repository.setDefaultRepository(this);
		}
		// The flag is set before interceptors load, so a failing interceptor does not cause init
		// to run again.
		this.isInitialized = true;
		List<RepoInterceptor> listeners = ResourceValue.loadRegisteredInstances(RepoInterceptor.class);
		for(RepoInterceptor listener : listeners) {
			// One interceptor may implement several interfaces and then joins each matching list.
			// One that throws while initializing is logged, left out of every list, and the loop
			// continues.
			try {
				listener.init(this);
				if (listener instanceof RemoveInterceptor) { this.removeListeners.add((RemoveInterceptor) listener); }
				if (listener instanceof UpdateInterceptor) { this.updateListeners.add((UpdateInterceptor) listener); }
				if (listener instanceof FetchInterceptor) { this.fetchListeners.add((FetchInterceptor) listener); }
			} catch (Throwable e) { 
				log.error("Listener: " + listener.getClass().getName() + " failed initialization, won't be used", e);
			};
		}
	}
	
	protected void doInit() throws ObjectRepositoryException {
		;
	}
	
	public ObjectRepositoryConnection takeConnection() {
        try {
			// An InstantiationException from createConnection logs an error and ends the JVM with
			// status -1, so callers never receive null.
			return (ObjectRepositoryConnection) pool.takeInstance();
		} catch (InstantiationException e) {
			log.error("Critical error accessing repository.", e);
			System.exit(-1);
			return null;// unreachable.
		}
    }
    
    public void returnConnection(ObjectRepositoryConnection conn) {
    	((ObjectRepositoryConnectionImpl) conn).onReturn();
        pool.returnInstance(conn);
    }
    
    public NotificationManager getNotificationManager() {
        return notifyMgr;
    }
    
    protected abstract ObjectRepositoryConnection createConnection() throws InstantiationException;

    public void setNotificationManager(NotificationManager mgr) {
        this.notifyMgr = mgr;
    }
    
    class ConnectionPool extends PoolImpl {
        public ConnectionPool() { 
        	;
        }
        public Object newInstance() throws InstantiationException {
            return createConnection();
        }
    }
    
    public RepositoryRunnable exec(RepositoryRunnable runnable) throws ObjectRepositoryException {
        ObjectRepositoryConnection conn = takeConnection();
        Transaction tx = null;
        try {
            tx = conn.getTransaction();
            // If run returns true the transaction commits; if false it rolls back. Either way the
            // runnable is returned, so callers can read results stored in it.
            if (runnable.run(tx)) { 
                tx.commitTransaction(); 
            }
            else { 
                tx.rollbackTransaction(); 
            }
            return runnable;
        }
        catch (ObjectRepositoryException e) {
        	// tx is null when getTransaction itself failed, so there is nothing to roll back.
        	if (tx != null) {
        		tx.rollbackTransaction();
        	}
        	throw e;
        }
        catch (Throwable e) {
        	log.error("Error accessing repository", e);
        	if (tx != null) {
        		tx.rollbackTransaction();
        	}
            // Any other throwable, including runtime errors, is logged, rolled back and rethrown
            // as an unchecked ObjectRepositoryError.
            throw new ObjectRepositoryError("Error accessing repository", e);
        }
        finally {
            // Runs on every path, so the connection returns to the pool even when an error is
            // rethrown.
            if (conn != null) {
                returnConnection(conn);
            }
        }
    }

	@Override
	public void execQuiet(RepositoryRunnable runnable) {
		try {
			exec(runnable);
		} catch (ObjectRepositoryException e) {
			// Only checked repository exceptions are swallowed; the ObjectRepositoryError that
			// exec throws for other failures still propagates.
			log.warn("Ignoring error executing runnable: " + runnable, e);
		}
	}
	
    public PersistentObjectImpl takeRecycled(Class ofClass) {
        List<PersistentObjectImpl> objs = objectsByClass.get(ofClass);
        if (objs == null || objs.isEmpty()) {
            return null;
        }
        else {
            // Takes the oldest recycled object first and clears its flag so that it can be
            // recycled again.
            PersistentObjectImpl obj = objs.remove(0);
            obj.recycled = false;
            log.info("Taking " + ofClass.getName() + ".  Now " + objs.size() + " available.");
            return obj;
        }
    }
    
    public void recycle(PersistentObjectImpl obj) {
        // The recycled flag keeps one object from being queued twice. Objects are filed under
        // their runtime class, so takeRecycled must be asked for that same class.
        if (!obj.recycled) {
            List<PersistentObjectImpl> objs = objectsByClass.get(obj.getClass());
            if (objs == null) {
                objs = new Vector<PersistentObjectImpl>();
                objectsByClass.put(obj.getClass(), objs);
            }
            obj.recycled = true;
            objs.add(obj);
            log.info("Recycled " + obj.getClass().getName() + ".  Now " + objs.size() + " available.");
        }
    }
    
	PersistentObject triggerBeforeUpdate(PersistentObject pObj, Transaction tx) {
		// Interceptors run in registration order, each receiving the object returned by the one
		// before; with none registered, pObj comes back unchanged. The other trigger methods chain
		// the same way.
		for (UpdateInterceptor listener: this.updateListeners) {
			pObj = listener.beforeUpdate(pObj, tx);
		}
		return pObj;
	}

	PersistentObject triggerAfterUpdate(PersistentObject pObj,
			boolean wasAdded, Transaction tx) {
		for (UpdateInterceptor listener: this.updateListeners) {
			pObj = listener.afterUpdate(pObj, wasAdded, tx);
		}
		return pObj;
	}

	PersistentObject triggerBeforeRemove(PersistentObject pObj,
			Transaction tx) {
		for (RemoveInterceptor listener: this.removeListeners) {
			pObj = listener.beforeRemove(pObj, tx);
		}
		return pObj;
	}

	PersistentObject triggerAfterRemove(PersistentObject pObj,
			Transaction tx) {
		for (RemoveInterceptor listener: this.removeListeners) {
			pObj = listener.afterRemove(pObj, tx);
		}
		return pObj;
	}

	public PersistentObject triggerBeforeFetch(PersistentObject pObj,
			Transaction tx) {
		for (FetchInterceptor listener: this.fetchListeners) {
			pObj = listener.beforeFetch(pObj, tx);
		}
		return pObj;
	}

	public PersistentObject triggerAfterFetch(PersistentObject pObj,
			Transaction tx) {
		for (FetchInterceptor listener: this.fetchListeners) {
			pObj = listener.afterFetch(pObj, tx);
		}
		return pObj;
	}
}
