/*
 * Describes repository events that a NotificationListener can subscribe to: either all objects of
 * one class with a cause such as "add", "update", "remove" or "modify", or a single
 * PersistentObject. Conditions match by their string key, so two separately built conditions with
 * the same class and cause trigger each other. The static helpers build such conditions and
 * register them with the default repository through Repository.addNotificationListener.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.notify.condition.NotificationListener;
import ca.pelvirex.repository.util.PersistentObject;

public class RepositoryNotificationCondition implements NotificationCondition
{
    protected Class<?> notifyClass = null;
    /**
     * Set only by the object constructor; the class constructor leaves it null and sets
     * notifyClass instead.
     */
    protected PersistentObject notify = null;
    private String cause;

    public RepositoryNotificationCondition(Class<?> toMonitor, String cause)
    {
        notifyClass = toMonitor;
        this.cause = cause;
    }

    public RepositoryNotificationCondition(PersistentObject toNotify)
    {
        notify = toNotify;
    }

    public PersistentObject getPersistentObject()
    {
        return notify;
    }

    /**
     * Key = this class's name + monitored class name (or the object's toString) + cause. Example
     * for class com.x.Foo with cause "update":
     * "ca.pelvirex.repository.RepositoryNotificationConditioncom.x.Fooupdate". The object constructor
     * leaves cause null, which appends "null".
     */
    public Object getKey()
    {
        return getClass().getName() + (notifyClass!=null?notifyClass.getName():((notify!=null)?notify.toString():null)) + cause;
    }

    public boolean triggeredBy(NotificationCondition condition)
    {
        // Any other NotificationCondition type never matches.
        if(condition instanceof RepositoryNotificationCondition)
            return getKey().equals(((RepositoryNotificationCondition) condition).getKey());
        else
            return false;
    }

    @Override
    public String toString()
    {
        // With neither field set, which happens when a null object was passed in, this throws
        // NullPointerException, whereas getKey() falls back to "null".
        return getClass().getName() + " " + (notifyClass!=null?notifyClass.getName():notify.toString());
    }
    
    public static void notifyOnUpdate(Class<?> forClass, NotificationListener listener)
    {
        Repository.addNotificationListener(createUpdateCondition( forClass ), listener);
    }

    
    /**
     * Each call builds a new condition, but equal keys let it match conditions built by earlier
     * calls.
     */
    public static NotificationCondition createUpdateCondition(Class<?> forClass)
    {
        return new RepositoryNotificationCondition(forClass, "update");
    }
    
    public static void notifyOnAdd( Class<?> forClass, NotificationListener listener)
    {
        Repository.addNotificationListener(createAddCondition( forClass ), listener);
    }
 
    public static NotificationCondition createAddCondition(Class<?> forClass)
    {
        return new RepositoryNotificationCondition(forClass, "add");  
    }
    public static void notifyOnRemove( Class<?> forClass, NotificationListener listener)
    {
        Repository.addNotificationListener(createRemoveCondition(forClass), listener );
    }

    public static NotificationCondition createRemoveCondition( Class<?> forClass)
    {
        return new RepositoryNotificationCondition(forClass, "remove");
    }
    
     public static void notifyOnModify( Class<?> forClass, NotificationListener modListener)
    {
        Repository.addNotificationListener(createModifyCondition(forClass), modListener );
    }

    public static NotificationCondition createModifyCondition( Class<?> forClass)
    {
        return new RepositoryNotificationCondition(forClass, "modify");
    }
}
