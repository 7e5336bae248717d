/*
 * Locates ObjectRepository instances: a default repository created from CFG_DEFAULT_REPOSITORY on
 * the first lookup, and per-realm repositories built from the repositoriesByRealm configuration
 * and cached in a map. The static helpers look up the default or a realm's repository and delegate
 * to it to take or return connections, run a RepositoryRunnable or RepositoryOperation, or run one
 * query in a connection and transaction of its own. Failures during lookup reach callers wrapped
 * in RuntimeException.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.java.notify.condition.NotificationListener;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.jdbc.derby.JavaDBRepository;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentList;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Repository
{
    private static Logger log = Logger.getLogger(Repository.class);
    /**
     * JavaDBRepository unless configuration names another class.
     */
    public static final ClassConfigurationEntry CFG_DEFAULT_REPOSITORY = new ClassConfigurationEntry("defaultRepositoryClass", JavaDBRepository.class, "Class of repository to create.");
    /**
     * getRepository(realm) acts only on items that start with the realm name followed by a comma.
     */
    public static final StringConfigurationEntry CFG_REPOSITORIES = new StringConfigurationEntry("repositoriesByRealm", JavaDBRepository.class.getName(), "List of repository resources by realm ([realm,]resource).  Resource is an ObjectRepository descendant.");

    /**
     * Set by setDefaultRepository or, while still null, by the first getRepository call.
     */
    private static ObjectRepository defaultRepository = null;
    /**
     * Only realms with a matching item are stored; any other realm falls back to the default on
     * every lookup.
     */
    private static Map<String, ObjectRepository> repositoriesByRealm = new HashMap<String, ObjectRepository>();

    /**
     * Loads the named class, constructs it through ReflectionCache, sets its realm and initializes
     * it. A missing class becomes a ConfigurationException. Any other failure does too, after
     * nested InstantiationException causes are unwrapped so the real error is attached.
     */
    private static ObjectRepository loadRepositoryFromClass(String className, String realm) throws ObjectRepositoryException
    {
        Class<?> repositoryClass;
        try
        {
            repositoryClass = Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new ConfigurationException("ClassNotFound: " + className + ".  Please ensure the classpath is correct.", e);
        }
        try
        {
            ObjectRepositoryImpl repo = (ObjectRepositoryImpl) ReflectionCache.getCache(repositoryClass).construct(true);
            repo.setRealm(realm);
            repo.init();
            return repo;
        }
        catch(Exception e)
        {
            Throwable t, cause = e;
            // Descends while the cause is an InstantiationException that has a non-null cause. For
            // example, an InstantiationException wrapping another that wraps an IOException ends
            // at the IOException.
            while(cause instanceof InstantiationException)
            {
                t = ((InstantiationException) cause).getCause();
                if(t == null)
                    break;
                cause = t;
            }
            throw new ConfigurationException("Error creating object repository of type: " + repositoryClass.getName(), cause);
        }
    }

    /**
     * Same as getRepository(null).
     */
    public static ObjectRepository getRepository()
    {
        return getRepository(null);
    }

    public static void setDefaultRepository(ObjectRepository toUse)
    {
        if(defaultRepository != null)
            log.warn("Replacing default repository.\nWas: " + defaultRepository + "\nIs: " + toUse);
        else if(toUse.equals(defaultRepository))
            return;
        else
            log.debug("Set default repository: " + toUse + " (" + toUse.getClass().getName() + ")");
        defaultRepository = toUse;
        try
        {
            // The cast requires toUse to be an ObjectRepositoryImpl; any other type throws
            // ClassCastException, which is not caught here.
            ObjectRepositoryImpl ori = (ObjectRepositoryImpl) defaultRepository;
            if(ori.isInitialized())
                ori.init();
        }
        catch(ObjectRepositoryException e)
        {
            throw new RuntimeException("Error initializing", e);
        }
    }

    public static boolean hasDefaultRepository()
    {
        // Unlike getRepository(), this never creates the default.
        if(defaultRepository != null)
            return true;
        else
        {
            return false;
        }
    }

    /**
     * On the first call, creates and initializes the default from configuration. A null realm gets
     * the default, with init() called again on every call. For a realm, the map is tried first; if
     * it has no entry, the class mapped to that realm in CFG_REPOSITORIES is loaded and cached.
     * Example: with items "a,X" and "Y", realm "a" is loaded once and cached, while realm "b" gets
     * the default and is never cached. Any exception comes back wrapped in RuntimeException.
     */
    public static ObjectRepository getRepository(String realm)
    {
        ObjectRepository result = null;
        try
        {
            if(defaultRepository == null)
            {
                defaultRepository = (ObjectRepository) CFG_DEFAULT_REPOSITORY.getInstance();
                defaultRepository.init();
                log.info("Set default repository: " + defaultRepository.getClass() + " (" + defaultRepository + ")");
            }
            if(realm == null)
            {
                log.debug("Taking default repository: " + defaultRepository);
                result = defaultRepository;
                result.init();
            }
            else
            {
                result = repositoriesByRealm.get(realm);
                // A realm with a "realm,resource" item of its own gets that repository, once.
                for(String item : CFG_REPOSITORIES.getStringValues())
                    if(result == null && item.startsWith(realm + ","))
                        repositoriesByRealm.put(realm, result = loadRepositoryFromClass(CFG_REPOSITORIES.getMappedValue(realm), realm));
                if(result == null)
                {
                    log.debug("Could not fetch repository for specific realm: " + realm + ".  Falling back to default repository.");
                    result = defaultRepository;
                }
                else
                    log.debug("Taking repository for realm: " + realm + ": " + result);
            }
            return result;
        }
        catch(Exception e)
        {
            throw new RuntimeException("Error initializing repository", e);
        }

    }

    /**
     * Runs one query in its own connection and transaction from the default repository, then
     * commits and returns the result. An ObjectRepositoryError rolls back and is rethrown. The
     * finally block returns the connection whether or not the query succeeded.
     */
    public static PersistentList getObjects(QueryContext query) throws ObjectRepositoryError
    {
        ObjectRepositoryConnection conn = null;
        Transaction tx = null;

        PersistentList result;

        try
        {
            conn = getRepository().takeConnection();
            tx = conn.getTransaction();

            result = conn.getObjects(query, tx);
            tx.commitTransaction();
        }
        catch(ObjectRepositoryError e)
        {
            // tx is null if taking the connection or the transaction failed.
            if(tx != null)
                tx.rollbackTransaction();
            throw e;
        }
        finally
        {
            if(conn != null)
                getRepository().returnConnection(conn);
        }
        return result;
    }

    public static RepositoryRunnable exec(RepositoryRunnable runnable) throws ObjectRepositoryException
    {
        return getRepository().exec(runnable);
    }

    /**
     * Taken from the default repository; returnConnection gives it back to the same default.
     */
    public static ObjectRepositoryConnection takeConnection() throws ObjectRepositoryException
    {
        return getRepository().takeConnection();
    }

    public static void returnConnection(ObjectRepositoryConnection conn)
    {
        getRepository().returnConnection(conn);
    }

    /**
     * Falls back to the default when the realm has no repository of its own.
     */
    public static RepositoryRunnable exec(String realm, RepositoryRunnable op) throws ObjectRepositoryException
    {
        return getRepository(realm).exec(op);
    }

    /**
     * Returns the value field that op set during its run. Only ObjectRepositoryException is
     * wrapped in ObjectRepositoryError, so a RuntimeException from getRepository passes through
     * unchanged.
     */
    public static Object exec(String realm, RepositoryOperation op) throws ObjectRepositoryError
    {
        try
        {
            getRepository(realm).exec(op);
        }
        catch(ObjectRepositoryException e)
        {
            throw new ObjectRepositoryError(e);
        }
        return op.value;
    }

    /**
     * Unlike the realm form, this wraps every Throwable, including RuntimeException and Error, in
     * ObjectRepositoryError.
     */
    public static Object exec(RepositoryOperation op) throws ObjectRepositoryError
    {
        try
        {
            getRepository().exec(op);
        }
        catch(Throwable e)
        {
            throw new ObjectRepositoryError(e);
        }
        return op.value;
    }

    /**
     * Package-private. The notifyOn helpers of RepositoryNotificationCondition use it to register
     * with the default repository's notification manager.
     */
    static void addNotificationListener(NotificationCondition condition, NotificationListener listener)
    {
        getRepository().getNotificationManager().addNotificationRequest(condition, listener);
    }
}
