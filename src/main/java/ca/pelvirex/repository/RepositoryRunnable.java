/*
 * A unit of repository work that runs within a given transaction.
 */
package ca.pelvirex.repository;

public interface RepositoryRunnable
{
    public boolean run(Transaction t) throws Throwable;
}
