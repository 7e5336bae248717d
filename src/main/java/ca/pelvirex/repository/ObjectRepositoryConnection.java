package ca.pelvirex.repository;

import ca.pelvirex.repository.query.ProcedureContext;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.List;

/**
 * Defines a connection to a data store, or repository.  Allows transactions
 * to be atomically committed or rolled-back.
 * 
 * ObjectRepositoryConnection objects are pooled objects.
 * Connections are returned to the pool by invoking returnToRepository.
 */
public interface ObjectRepositoryConnection {

	/**
	 * Removes obj from the repository if it is stored there.
	 * @param obj object to remove.
	 * @param tx transaction to perform this operation as part of.
	 * @return true if obj was successfully removed.
	 */
	public boolean remove(Object obj, Transaction tx) 
		throws ObjectRepositoryError;
	
	/**
	 * Updates object's state in the repository, adding it to the repository if
	 * it wasn't previously there.
	 * @param obj Object to update in the repository.
	 * @return the persistent object used to update the repository.  The persistent
	 *   object wraps the supplied object.
	 */
	public PersistentObject update(Object obj, Transaction tx) 
		throws ObjectRepositoryError;
	
	/**
	 * Adds an object to the repository if it is not there.
	 * @param object object to add to the repository.
	 * @return  A proxy for the object encapsulated in a PersistentObject.
	 *   If object is already a PersistentObject, it is returned as the
	 *   result.
	 * @throws ObjectRepositoryError
	 */
	public PersistentObject add(Object object, Transaction tx) throws ObjectRepositoryError;
	
	/**
	 * Returns an object which satisfies the given query.  No error is thrown if more than
	 * one result is found.
	 * @param ctx specification for objects that are valid return values.
	 * @return an arbitrary matching object.
	 * @throws NoSuchObjectException if no object can be found.
	 */
	public <E> E getObject(QueryContext<E> ctx, Transaction tx) 
		throws ObjectRepositoryException, NoSuchObjectException;
	
	/**
	 * Returns a list of all objects in the repository which satisfy the QueryContext.
	 * All such objects should be returned.  This should only be used when a limited number
	 * of elements could be returned, or for trivial queries.
	 * @param ctx specification for objects that are valid return values.
	 * @return an empty list or a list of zero or more objects.
	 * @throws ObjectRepositoryError
	 */
	public <E> PersistentList<E> getObjects(QueryContext<E> ctx, Transaction tx) throws ObjectRepositoryError;
	
	/**
	 * Returns a list of all objects that are the result of ctx.
	 * All such objects should be returned.  This is used internally to ensure
	 * well-formed data.
	 * @param ctx specification for objects that are valid return values.
	 * @param list the list to fill with the results.
	 * @return an empty list or a list of zero or more objects.
	 * @throws ObjectRepositoryException
	 */
	public <E> PersistentList<E> getObjects(QueryContext<E> ctx, PersistentList<E> list, Transaction tx) 
		throws ObjectRepositoryException;
	
	/**
	 * Returns a transaction which should allow objects to be updated.  If no transaction
	 * is committed before this object is returned to the repository, all changes
	 * should be rolled back.
	 */
	public Transaction getTransaction() 
		throws ObjectRepositoryError;

	/**
	 * Runs the command described by the procedure context as part of tx. Nothing is returned, and
	 * failures surface as ObjectRepositoryException.
	 */
	public void execProcedure(ProcedureContext command, Transaction tx) 
		throws ObjectRepositoryException;
	
	/**
	 * Returns the repository which this object was taken from.
	 */
	public ObjectRepository getRepository();
	
	/**
	 * Returns this connection object to the repository, for future use.
	 * If getTransaction is called after this method and before a subsequent
	 * call to ObjectRepository.takeConnection, a runtime exception will be
	 * thrown.
	 */
	public void returnToRepository();

	/**
	 * Executes the query and returns a matching result, done within
	 * a transaction which is rolled back afterwards.
	 */
	public <E> E getObject(QueryContext<E> ctx) throws ObjectRepositoryException,
			NoSuchObjectException;

	/**
	 * Get a ResultIterator for the given query context and transaction.
	 * Does not ensure that there is a single result.
	 * @param ctx context for query.
	 * @param tx transaction to perform queries with.
	 * @return an iterator over the results.
	 * @throws ObjectRepositoryException
	 */
	public <E> ResultIterator<E> iterator(QueryContext<E> ctx, Transaction tx)
		throws ObjectRepositoryException;
	
	/**
	 * Removes all instances of the given classes from this repository.
	 * @param ofClass classes to have all instances removed.
	 * @throws ObjectRepositoryError if there is an error accessing the repository.
	 */
	public void removeAll(Class<?> ... ofClass) throws ObjectRepositoryError;

	/**
	 * Returns the classes this connection reports as stored. These can be passed to
	 * removeAll(Class...), which removes each of them in turn.
	 */
	public List<Class<?>> getStoredClasses();
}
