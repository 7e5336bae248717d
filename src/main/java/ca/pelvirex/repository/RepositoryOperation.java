/*
 * Adds a value slot and exec helpers to RepositoryRunnable, so that run can store a result for
 * Repository.exec to return.
 */
package ca.pelvirex.repository;

public abstract class RepositoryOperation implements RepositoryRunnable
{
	public Object value;
	public abstract boolean run(Transaction tx) throws Throwable;

	public Object exec() throws ObjectRepositoryError
	{
	    return Repository.exec(this);
	}
	
    public Object exec(String realm) throws ObjectRepositoryError
    {
        return Repository.exec(realm, this);
    }
}
