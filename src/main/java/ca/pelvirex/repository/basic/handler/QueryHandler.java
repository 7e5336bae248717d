package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;

/**
 * Handler for storing and querying persistent objects. Every operation except iterator works on a
 * connection supplied by the caller, and the handler does not keep that connection. iterator takes
 * a Transaction instead, because its results are read after the call returns. A lazy iterator such
 * as ResultSetIterator commits or rolls back that transaction itself when it closes.
 */
public interface QueryHandler {

    /**
     * When added to the repository, an initializer is wired in to allow the
     * object handler to do any required setup using the connection.
     * 
     * @param conn - the connection to use the first time.
     * 
     * @throws InstantiationException
     */
    public abstract void init(Connection conn) throws InstantiationException;

    /**
     * Called to remove the received object. 
     *
     * @param object - the object to remove
     * @param conn - the connection to use
     * 
     * @return true if an object was removed, false otherwise.
     * 
     * @throws ObjectRepositoryError 
     */
    public abstract boolean remove(PersistentObject object, Connection conn) throws ObjectRepositoryError;

    /**
     * Called to update a given object.
     *
     * @param object - the object to update.
     * @param conn - the connection to use
     * 
     * @throws ObjectRepositoryError
     */
    public abstract void update(PersistentObject object, Connection conn) throws ObjectRepositoryError;

    /**
     * Called to add an object.
     *
     * @param object - the object to add.
     * @param conn - the connection to use
     * @throws ObjectRepositoryError
     */
    public abstract void add(PersistentObject object, Connection conn) throws ObjectRepositoryError;

    /**
     * Performs a query for the provided object context
     * 
     * @param ctx
     * @return the object described by the context
     * @throws ObjectRepositoryException 
     */
    public <E> E getObject(QueryContext<E> ctx, Connection conn) throws ObjectRepositoryException;

    /**
     * Gets an list of the objects described by the context.
     *
     * @return list of objects described by the context.
     * @param forContext - the description of the returned objects as well as the type.
     * @param conn - the connection to use
     * @throws ObjectRepositoryError
     */
    public <E> PersistentList<E> getObjects(QueryContext<E> forContext, PersistentList<E> list, Connection conn) throws ObjectRepositoryError;

    /**
     * Retrieves a result iterator for the given query and transaction.
     * @param ctx
     * @param tx
     * @return an iterator over the query results
     * @throws ObjectRepositoryException 
     */
    public <E> ResultIterator<E> iterator(QueryContext<E> ctx, Transaction tx) throws ObjectRepositoryException;

    /**
     * Remove all objects of a specified class.
     * 
     * @param forClass
     * @throws NoSuchHandlerError
     * @throws ObjectRepositoryError
     */
    public void removeAll(Class<?> forClass, Connection conn) throws NoSuchHandlerError, ObjectRepositoryError;

}
