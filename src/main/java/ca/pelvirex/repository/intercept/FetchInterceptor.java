/*
 * Declares hooks that run before and after a fetch; each takes the fetched object and its
 * transaction and returns a persistent object.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;

@Register
public interface FetchInterceptor extends RepoInterceptor {

	public abstract PersistentObject beforeFetch(PersistentObject fetched, Transaction tx);

	public abstract PersistentObject afterFetch(PersistentObject fetched, Transaction tx);

}
