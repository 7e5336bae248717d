/*
 * Turns adds, updates and removals into queued operations on a SerializingTransaction, and the
 * shared SerializingDB applies them only when that transaction commits. Reads skip the transaction
 * and go straight to the DB's executeQuery, so queued changes that are not yet committed are not
 * visible to queries. An update is queued as a remove and then an add when the object already has
 * a key. Link handling, iterators, procedures and bulk removal throw instead of running.
 */
package ca.pelvirex.repository.serializing;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.java.throwable.NotYetImplementedException;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryConnectionImpl;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.query.ProcedureContext;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentArrayList;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class SerializingObjectRepositoryConnection extends ObjectRepositoryConnectionImpl {
	/**
	 * Shared by this connection and every AddTxOp and RemoveTxOp it creates, so committed
	 * operations change the same store that queries read.
	 */
	private final SerializingDB db;
	private static final Logger log = Logger.getLogger(SerializingObjectRepositoryConnection.class);
	
	public SerializingObjectRepositoryConnection(SerializingObjectRepository repo, SerializingDB db) {
		super(null, repo);
		this.db = db;
	}

	public void flush() throws ObjectRepositoryException {
		db.flush();
	}
	
	/**
	 * The removal is only queued, so true is returned before anything is removed; a failure
	 * appears later as a TransactionException from commit. The transaction must be a
	 * SerializingTransaction, or the cast throws ClassCastException.
	 */
	@Override
	protected boolean doRemove(PersistentObject object, Transaction tx) throws ObjectRepositoryError {
		((SerializingTransaction) tx).addOperation(new RemoveTxOp(db, object));
		return true;
	}

	/**
	 * A keyed object is queued as a remove followed by an add, and commit runs them in that order,
	 * so the stored copy is replaced. An object with a null key is only queued as an add.
	 */
	@Override
	protected void doUpdate(PersistentObject object, Class<?> asClass, Transaction tx) throws ObjectRepositoryError {
		if(object.getKey() != null) {
			((SerializingTransaction)tx).addOperation(new RemoveTxOp(db, object));
		}
		((SerializingTransaction)tx).addOperation(new AddTxOp(db, object));
	}

	/**
	 * Returns null when nothing matches rather than throwing NoSuchObjectException, and otherwise
	 * the first element of the list.
	 */
	@Override
	public <E> E getObject(QueryContext<E> context, Transaction tx) throws ObjectRepositoryException, NoSuchObjectException {
		PersistentList<E> objs = getObjects(context, tx);
		
		if(objs.isEmpty()) return null;
		
		return objs.iterator().next();
	}

	@Override
	public <E> PersistentList<E> getObjects(QueryContext<E> context, Transaction tx) throws ObjectRepositoryError {
		return getObjects(context, new PersistentArrayList<E>(), tx);
	}

	/**
	 * Each call returns a new transaction with its own empty queue, so operations queued on one
	 * transaction are not run by another.
	 */
	@Override
	public Transaction getTransaction() {
		return new SerializingTransaction(this);
	}
	
	class AddTxOp implements TransactionOperation{
		SerializingDB db;
		PersistentObject toAdd;
		AddTxOp(SerializingDB db, PersistentObject toAdd) { this.db = db; this.toAdd = toAdd;}

		public void execute() throws ObjectRepositoryException {
			db.add(toAdd);
		}
	}
	
	class RemoveTxOp implements TransactionOperation {
		SerializingDB db;
		PersistentObject toRemove;
		RemoveTxOp(SerializingDB db, PersistentObject toRemove) { this.db = db; this.toRemove = toRemove; }
		
		public void execute() throws ObjectRepositoryException {
			db.remove(toRemove);
		}
	}
	
	/**
	 * The transaction is ignored, and results reflect only what earlier commits have applied to
	 * the DB.
	 */
	@Override
	public <E> PersistentList<E> getObjects(QueryContext<E> context, PersistentList<E> objects, Transaction tx) throws ObjectRepositoryError {
		return db.executeQuery(context, objects);
	}

	@Override
	public void execProcedure(ProcedureContext context, Transaction tx) throws ObjectRepositoryException {
		throw new NotImplementedException();
	}

	/**
	 * Queued like doRemove, with the same SerializingTransaction cast, and it runs on the DB only
	 * at commit.
	 */
	@Override
	protected void doAdd(PersistentObject pObj, Class<?> asClass, Transaction tx) {
		((SerializingTransaction)tx).addOperation(new AddTxOp(db, pObj));
	}

	/**
	 * Only logs a warning; the instance is left unchanged.
	 */
	public void recycle(PersistentObject instance) {
		log.warn("Recycling not implemented for "+getClass().getName());
	}

	public void addLinkedObjects(PersistentObject container, FieldMapping foreignField, Collection items, Transaction tx) {
		throw new NotImplementedException();
	}

	public Collection<PersistentObject> getLinkedObjects(PersistentObject container, FieldMapping foreignField, Transaction tx) {
		throw new NotImplementedException();
	}

	public void removeLinkedObjects(PersistentObject container, FieldMapping foreignField, Collection items, Transaction tx) {
		throw new NotImplementedException();
	}

	@Override
	protected void removeAll(Class<?> ofClass, Transaction tx) throws ObjectRepositoryError {
		throw new NotImplementedException();
	}

	@Override
	public List<Class<?>> getStoredClasses() {
		throw new NotYetImplementedException();
	}

	@Override
	public <E> ResultIterator<E> iterator(QueryContext<E> qctx, Transaction tx) throws ObjectRepositoryException {
		throw new NotImplementedException();
	}
}
