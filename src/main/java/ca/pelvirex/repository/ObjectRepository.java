package ca.pelvirex.repository;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.notify.condition.NotificationManager;
import ca.pelvirex.java.notify.condition.NotificationSource;

import java.rmi.Remote;

/**
 * Defines a connection to a data store, or repository.  Allows tranactions
 * to be atomically committed or rolled-back.
 */
@Register
public interface ObjectRepository extends NotificationSource, Remote {
	
	/**
	 * Takes an available connection from the pool.
	 */
	public ObjectRepositoryConnection takeConnection();
	
	/**
	 * Returns the connection to the pool.
	 * @param conn connection returned to the pool.
	 */
	public void returnConnection(ObjectRepositoryConnection conn);
	
	/**
	 * Returns the notification manager attached to this object graph.
	 */
    public NotificationManager getNotificationManager();
    
    /**
     * Changes the notification manager used by this object graph.
     * @param mgr notification manager to use for the entire object graph.
     */
    public void setNotificationManager(NotificationManager mgr);
    
    /**
     * Executes the commands encoded by runnable.  If the runnable's run()
     * method returns true, the changes will be committed.  If it returns
     * false, or a failure occurs, no changes will be committed.
     * Internal changes to the object graph may still occur.
     * @param runnable container for commands on the repository.
     * @return the given runnable.
     * @throws ObjectRepositoryException
     */
    public RepositoryRunnable exec(RepositoryRunnable runnable) 
    	throws ObjectRepositoryException;
    
    /**
     * Executes the commands encoded by runnable quietly, without
     * throwing an exception.
     * 
     * @see #exec(RepositoryRunnable)
     * @param runnable container for commands on the repository.
     */
    public void execQuiet(RepositoryRunnable runnable);
    
    /**
     * Prepares the repository for use. In ObjectRepositoryImpl, calls after a successful first one
     * return at once. The first repository initialized there also becomes the default, and
     * registered interceptors are loaded afterwards.
     */
    public void init() throws ObjectRepositoryException;
}
