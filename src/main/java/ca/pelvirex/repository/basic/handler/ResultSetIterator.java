/*
 * Walks a JDBC result set lazily, building one object per row through the class handler and
 * running the repository's fetch triggers and the object's listener callbacks around population.
 * The iterator ends the transaction given to setTransaction: reaching the end or calling close
 * commits it and returns its connection, while any read failure rolls it back. The closed flag
 * keeps either from happening twice. hasNext moves the cursor, so each next must follow exactly
 * one hasNext call, and setTransaction must come before next, which uses the transaction without a
 * null check.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryImpl;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.notify.PersistenceListener;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * A lazy iterator over a result set.
 *
 * @param <E>
 */
public class ResultSetIterator<E extends PersistentObject> implements ResultIterator<E> {

    private final ResultSet rs;
    private final Class<?> resultClass;
    private boolean closed = false;
    private Transaction tx;
    private final ClassHandlerImpl classHandler;

    ResultSetIterator(ClassHandlerImpl handler, Class<?> classToQuery, ResultSet rs) {
        this.rs = rs;
        this.classHandler = handler;
        resultClass = classToQuery;
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        try {
            // Because the cursor moves here, calling hasNext twice without next skips a row.
            boolean hasNext = rs.next();
            if (!hasNext) {
                close();
            }
            return hasNext;
        } catch (SQLException e) {
            // A read failure is not the end of the data: it rolls back and reaches the caller.
            fail();
            throw new ObjectRepositoryError("Error reading underlying resultset", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public E next() {
        E result = null;
        try {
            // The object is created from the current row, and the before-fetch trigger may return
            // a different object, which is the one populated.
            result = (E) classHandler.createObject(resultClass, rs);
            result = (E) ((ObjectRepositoryImpl) tx.getConnection().getRepository()).triggerBeforeFetch(result, tx);
            if (result instanceof PersistenceListener) {
                ((PersistenceListener) result).onBeforeFetch(tx);
            }
            classHandler.populateObjectFrom(result, rs);
            // After-fetch callbacks run only for a non-null result, and the trigger's return value
            // replaces the result.
            if (result != null) {
                if (result instanceof PersistenceListener) {
                    ((PersistenceListener) result).onAfterFetch(tx);
                }
                result = (E) ((ObjectRepositoryImpl) tx.getConnection().getRepository()).triggerAfterFetch(result, tx);
                classHandler.afterPopulate(result, null);
            }

        } catch (Exception e) {
            // Any failure rolls back the transaction, closes the iterator and reaches the caller,
            // who gets no half-built object.
            fail();
            throw new ObjectRepositoryError("Error reading underlying resultset", e);
        }
        return result;
    }

    @Override
    public void close() {
        // Once closed, by reaching the end or by a caller, the transaction is not ended again.
        if (closed) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e1) {
            ClassHandlerImpl.log.warn("Error closing underlying resultset", e1);
        }
        if (tx != null) {
            tx.commitTransaction();
            tx.getConnection().returnToRepository();
        }
        closed = true;
    }

    private void fail() {
        if (closed) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e1) {
            ClassHandlerImpl.log.warn("Error closing underlying resultset", e1);
        }
        if (tx != null) {
            tx.rollbackTransaction();
            tx.getConnection().returnToRepository();
        }
        closed = true;
    }

    @Override
    public void remove() {
        // next does not move the cursor, so this rebuilds the object from the current row, the one
        // last returned, and removes it.
        PersistentObject o = next();
        if (o != null) {
            o.remove();
        }
    }

    public void setTransaction(Transaction tx) {
        this.tx = tx;
    }

    @Override
    public Iterator<E> iterator() {
        // Returns itself, so iteration is single-pass; a second for-each continues from the
        // current cursor.
        return this;
    }

}
