/*
 * Declares the one setup hook, which receives the repository and may throw any Throwable.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.repository.ObjectRepository;

@Register
public interface RepoInterceptor {
	public void init(ObjectRepository repo) throws Throwable;
}
