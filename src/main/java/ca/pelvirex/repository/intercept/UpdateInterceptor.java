/*
 * Declares hooks that run before and after an update; the after hook also receives a wasAdded flag
 * along with the object and its transaction.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;

@Register
public interface UpdateInterceptor extends RepoInterceptor {

	public abstract PersistentObject beforeUpdate(PersistentObject toUpdate, Transaction tx);

	public abstract PersistentObject afterUpdate(PersistentObject updated, boolean wasAdded, Transaction tx);
}
