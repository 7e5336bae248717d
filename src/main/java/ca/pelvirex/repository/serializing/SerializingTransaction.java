/*
 * Collects deferred operations in call order and runs them one by one on commit. Begin and
 * rollback only empty the queue, since nothing reaches the store before commit.
 */
package ca.pelvirex.repository.serializing;

import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.TransactionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A transaction for serializing objects
 *
 */
public class SerializingTransaction implements Transaction {
	/**
	 * Raw list of TransactionOperation; the order of addOperation calls is the order of execution.
	 */
	private final List operations = new ArrayList();
	private final ObjectRepositoryConnection conn;
	public SerializingTransaction(SerializingObjectRepositoryConnection conn) {
		this.conn = conn;
	}

	public void addOperation(TransactionOperation op) {
		operations.add(op);
	}
	
	/**
	 * Discards any operations queued before begin.
	 */
	public void beginTransaction() throws TransactionException {
		operations.clear();
	}

	/**
	 * Stops at the first failing operation; the ones before it stay applied and the rest do not
	 * run. The queue is kept after commit, and only begin or rollback empties it.
	 */
	public void commitTransaction() throws TransactionException {
		try {
			for(Iterator it = operations.iterator(); it.hasNext();) {
				((TransactionOperation) it.next()).execute();
			}
		} catch (ObjectRepositoryException e) {
			throw new TransactionException("Error commiting transaction", e);
		}
	}

	public void rollbackTransaction() throws TransactionException {
		operations.clear();
	}

	public ObjectRepositoryConnection getConnection() {
		return conn;
	}

	public void addNotification(NotificationCondition condition) {
		throw new NotImplementedException();
	}

	public void close() {
		//Do nothing
	}
}
