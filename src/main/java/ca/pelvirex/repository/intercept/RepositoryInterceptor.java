/*
 * Joins the fetch, remove and update interceptor contracts into one type with no members of its
 * own.
 */
package ca.pelvirex.repository.intercept;

public interface RepositoryInterceptor extends FetchInterceptor, RemoveInterceptor, UpdateInterceptor {

}
