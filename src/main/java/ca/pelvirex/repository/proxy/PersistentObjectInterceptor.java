/*
 * Keeps the database key for a proxied object and supplies its PersistentObject and
 * TransformationListener behaviour, with a null key meaning transient. update and remove with a
 * Transaction hand the proxy to that transaction's connection. The overloads without one take a
 * pooled connection, call the transactional version through the proxy, commit, and always return
 * the connection. The XML hooks write the key as an attribute and read it back.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.xml.io.TransformationListener;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class PersistentObjectInterceptor extends CustomInterceptor {
	private static final Logger log = LogManager.declareLogger(); 
	/**
	 * Null until set; after an XML round trip it holds a String whatever type it had before.
	 */
	private Object key = null;
	
	@Override
	protected void define() {
		implement(PersistentObject.class); 
		implement(TransformationListener.class);
	}
	
	public Object getKey(Proxy proxy, MethodProxy m) {
		return key;
	}
	
	public void setKey(Object newKey, Proxy proxy, MethodProxy m) {
		key = newKey;
	}
	
	public boolean isTransient(Proxy proxy, MethodProxy m) {
		if (key == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Passes the proxy rather than this interceptor, so the connection works on the full object;
	 * nothing is committed here.
	 */
	public void update(Transaction tx, Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryException {
		tx.getConnection().update(proxy, tx);
	}

	/**
	 * Runs on a pooled connection. The transaction is committed when the update succeeds, and the
	 * connection is returned, rolling back what is left, either way.
	 */
	public void update(Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryError {
		try {
			ObjectRepositoryConnection conn = Repository.takeConnection();
			Transaction tx = conn.getTransaction();
			try {
				((PersistentObject)proxy).update(tx);
				tx.commitTransaction();
			} finally {
				Repository.returnConnection(conn);
			}
		} catch (ObjectRepositoryException e) {
			throw new ObjectRepositoryError("Error updating",e);
		}

	}

	/**
	 * A transient object has nothing stored, so false is returned without touching the database.
	 */
	public boolean remove(Transaction tx, Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryException {
		if (key == null ) {
			return false;
		}
		return tx.getConnection().remove(proxy, tx);
	}

	/**
	 * Follows the same pooled pattern as the update overload: the commit happens before the result
	 * is returned, and the connection goes back in finally whether or not the removal succeeded.
	 */
	public boolean remove(Proxy proxy, MethodProxy mProxy) throws ObjectRepositoryError {
		if (key == null ) {
			log.debug("Tried to remove transient object");
			return false;
		}
		try {
			ObjectRepositoryConnection conn = Repository.takeConnection();
			Transaction tx = conn.getTransaction();
			try {
				boolean removed = ((PersistentObject)proxy).remove(tx);
				tx.commitTransaction();
				return removed;
			} finally {
				Repository.returnConnection(conn);
			}
		} catch (ObjectRepositoryException e) {
			throw new ObjectRepositoryError("Error removing",e);

		}
	}

	/**
	 * The class is taken from the proxy's callback handler rather than from the proxy's own class.
	 */
	public Class<?> getResolvedClass(Proxy proxy, MethodProxy mProxy) {
		return proxy.getCallbackHandler().getResolvedClass();
	}
	
	@Override
	public String toString(Proxy proxy, MethodProxy mProxy) throws Throwable {
		return super.toString(proxy, mProxy) + " key: " + key;
	}
	
	public Object onFromXML(Element from, Proxy proxy, MethodProxy mProxy) {
		// a missing key attribute means the object is transient
		key = from.hasAttribute("key") ? from.getAttribute("key") : null;
		return null; 
	}
	
	public void onToXML(Element to, Proxy proxy, MethodProxy mProxy) {
		if (key != null) {
			// String concatenation writes the key's toString form.
			to.setAttribute("key", "" + key);
		}
	}
}
