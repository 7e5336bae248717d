/*
 * Controls one repository transaction: begin, commit or roll back, reach its connection, attach
 * notification conditions and close it.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.notify.condition.NotificationCondition;

public interface Transaction
{
    public void beginTransaction() throws TransactionException;
    
    public void commitTransaction() throws TransactionException;
    
    public void rollbackTransaction() throws TransactionException;
    
    public ObjectRepositoryConnection getConnection();

    public void addNotification(NotificationCondition condition);

    public void close();
}
