/*
 * Declares hooks that run before and after a remove; each takes the object and its transaction and
 * returns a persistent object.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;

@Register
public interface RemoveInterceptor extends RepoInterceptor {

	public abstract PersistentObject beforeRemove(PersistentObject toRemove, Transaction tx);

	public abstract PersistentObject afterRemove(PersistentObject removed, Transaction tx);

}
