/*
 * Gives static repository access tied to the calling thread: each thread gets one connection and
 * one transaction, which add, update, get, remove and the other data calls pick up through conn()
 * and tx(). On an AugmentedThread both are kept as thread augments. On any other thread they sit
 * in two static maps, and the connection map is a cache that drops entries after five minutes or
 * past 5000 entries, rolling back and returning what it drops. The run overloads give a task its
 * own connection and transaction, commit when auto-commit is on, roll back on failure and then
 * return the connection. close() or commitAndClose() end a plain thread's work, and a shutdown
 * hook rolls back whatever is left in the transaction map.
 */
package ca.pelvirex.repository;

import ca.pelvirex.java.augment.AugmentedThread;
import ca.pelvirex.java.run.MessyRunnable;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentObject;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Repo
{
    /**
     * The static block registers this as a JVM shutdown hook. It rolls back every transaction
     * still held for a plain thread. A TransactionException is ignored so that one failure does
     * not stop the rest.
     */
    public static class ShutdownThread extends Thread
    {
        public ShutdownThread()
        {
            super("Repo-shutdown");
        }

        public void run()
        {
            for(Transaction tx : transactionByThread.values())
                try
                {
                    tx.rollbackTransaction();
                }
                catch(TransactionException e)
                {
                }
            // clear() on the cache view is an explicit removal, so the cache's removal listener
            // takes no action for these entries.
            transactionByThread.clear();
            connByThread.clear();
        }
    }

    public static final Logger log = Logger.getLogger(Repo.class);
    /**
     * Augment keys under which an AugmentedThread holds its connection, its transaction and, for
     * run(Runnable, boolean), the auto-commit flag.
     */
    public static final String AUGMENT_REPO_CONNECTION = "_repoConn";
    public static final String AUGMENT_REPO_TRANSACTION = "_repoTx";
    public static final String AUGMENT_REPOS_AUTO_COMMIT = "_repoCommit";

    /**
     * Runs a MessyRunnable inside a fresh connection and transaction, stored as augments of the
     * running thread so that conn() and tx() inside the task return them. It commits only when
     * autoCommit is set. Any exception rolls back and is kept for getException(), because
     * Runnable.run() cannot throw checked exceptions. Once a connection has been taken, it is
     * always returned.
     */
    private static class CleanupRunnable implements Runnable
    {
        private final MessyRunnable runnable;
        private Exception failure;
        private final boolean autoCommit;

        public CleanupRunnable(MessyRunnable runnable, boolean autoCommit)
        {
            this.runnable = runnable;
            this.autoCommit = autoCommit;
        }

        public void run()
        {
            ObjectRepositoryConnection conn = null;
            Transaction tx = null;
            try
            {
                conn = Repository.getRepository().takeConnection();
                tx = conn.getTransaction();
                AugmentedThread.augment(AUGMENT_REPO_CONNECTION, conn);
                AugmentedThread.augment(AUGMENT_REPO_TRANSACTION, tx);
                runnable.run();
                if(autoCommit)
                    tx.commitTransaction();
            }
            catch(Exception e)
            {
                // tx is still null when takeConnection or getTransaction threw, so there is
                // nothing to roll back.
                if(tx != null)
                    tx.rollbackTransaction();
                failure = e;
            }
            finally
            {
                // conn is null only if takeConnection itself threw.
                if(conn != null)
                    conn.returnToRepository();
            }
        }

        public Exception getException()
        {
            return failure;
        }
    }

    /**
     * Requires the AUGMENT_REPOS_AUTO_COMMIT augment to be set before run(); Repo.run(Runnable,
     * boolean) sets it. An exception rolls back and is kept for Repo.run to rethrow.
     */
    private static class RunnableRunner implements Runnable
    {
        private final Runnable runnable;
        /**
         * Read directly by run(Runnable, boolean) after run() returns, or after join() on the new
         * thread.
         */
        private Exception failure;

        public RunnableRunner(Runnable runnable)
        {
            this.runnable = runnable;
        }

        public void run()
        {
            try
            {
                ObjectRepository repo = Repository.getRepository();
                ObjectRepositoryConnection conn = repo.takeConnection();
                Transaction tx = conn.getTransaction();
                AugmentedThread.augment(AUGMENT_REPO_CONNECTION, conn);
                AugmentedThread.augment(AUGMENT_REPO_TRANSACTION, tx);
                runnable.run();
                if((Boolean) AugmentedThread.getAugment(AUGMENT_REPOS_AUTO_COMMIT))
                    tx().commitTransaction();
            }
            catch(Exception e)
            {
                tx().rollbackTransaction();
                failure = e;
            }
            finally
            {
                conn().returnToRepository();
            }
        }
    }

    /**
     * Connections of threads that are not augmented, keyed by the Thread object. An entry expires
     * five minutes after it was last written, since reads do not extend it, and past 5000 threads
     * entries are evicted by size. A thread whose entry is evicted loses its connection and
     * transaction and gets new ones on its next conn() or tx() call.
     */
    private static ConcurrentMap<Object, Object> connByThread = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).maximumSize(5000).removalListener(new RemovalListener<Object, Object>()
    {

        // On eviction, the transaction of the evicted entry's thread is rolled back first, then the
        // evicted connection is returned. close() and commitAndClose() return their own.
        public void onRemoval(RemovalNotification<Object, Object> notification)
        {
            // Guava counts expiry and size eviction as evicted; explicit removes and replacements
            // by put are not, so those fall through untouched.
            if(!notification.wasEvicted())
                return;
            Transaction tx = transactionByThread.remove(notification.getKey());
            if(tx != null)
                tx.rollbackTransaction();
            ((ObjectRepositoryConnection) notification.getValue()).returnToRepository();
        }
    }).build().asMap();
    /**
     * Used only for threads that are not augmented, which may call in at the same time.
     */
    private static Map<Thread, Transaction> transactionByThread = new ConcurrentHashMap<Thread, Transaction>();

    /**
     * Runs once, when the Repo class is first initialized.
     */
    static
    {
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    /**
     * Auto-commit on.
     */
    public static void run(Runnable runnable) throws Exception
    {
        run(runnable, true);
    }

    /**
     * On an AugmentedThread the task runs inline with the flag set as an augment. Otherwise it
     * runs on a new AugmentedThread, and the caller blocks until that thread finishes. A failure
     * of the task is rethrown here.
     */
    public static void run(Runnable runnable, boolean autocommit) throws Exception
    {
        RunnableRunner toRun = new RunnableRunner(runnable);
        if(Thread.currentThread() instanceof AugmentedThread)
        {
            AugmentedThread.augment(AUGMENT_REPOS_AUTO_COMMIT, autocommit);
            toRun.run();
        }
        else
        {
            AugmentedThread newAug = new AugmentedThread(toRun);
            newAug.addAugment(AUGMENT_REPOS_AUTO_COMMIT, autocommit);
            newAug.start();
            // join() waits for the task, so failure is already set when it is read below. If the
            // caller is interrupted while waiting, join() throws InterruptedException.
            newAug.join();
        }
        if(toRun.failure != null)
            throw toRun.failure;
    }

    /**
     * Auto-commit on.
     */
    public static void run(MessyRunnable runnable) throws Exception
    {
        run(runnable, true);
    }

    /**
     * Same flow as run(Runnable, boolean), but the flag travels inside CleanupRunnable rather than
     * as an augment, so the inline path leaves no flag augment on the thread.
     */
    public static void run(MessyRunnable runnable, boolean autoCommit) throws Exception
    {
        CleanupRunnable toRun = new CleanupRunnable(runnable, autoCommit);
        if(Thread.currentThread() instanceof AugmentedThread)
            toRun.run();
        else
        {
            AugmentedThread newAug = new AugmentedThread(toRun);
            newAug.start();
            newAug.join();
        }
        Exception failure = toRun.getException();
        if(failure != null)
            throw failure;
    }

    /**
     * Returns the calling thread's transaction and creates it on first use. On an AugmentedThread
     * it comes from the transaction augment; if that is absent, it comes from conn()'s connection
     * and is stored as the augment. On a plain thread it comes from transactionByThread; if
     * absent, it comes from the thread's cached connection, taking a new one when the cache has
     * none, and is put in the map. Repeated calls on one thread return the same transaction until
     * close(), commitAndClose() or an eviction drops it.
     */
    public static Transaction tx()
    {
        if(AugmentedThread.isAugmentedThread())
        {
            Transaction tx;
            if(AugmentedThread.hasAugment(AUGMENT_REPO_TRANSACTION))
                tx = (Transaction) AugmentedThread.getAugment(AUGMENT_REPO_TRANSACTION);
            else
            {
                tx = conn().getTransaction();
                AugmentedThread.augment(AUGMENT_REPO_TRANSACTION, tx);
            }
            return tx;
        }
        Transaction tx = transactionByThread.get(Thread.currentThread());
        if(tx == null)
        {
            ObjectRepositoryConnection conn = (ObjectRepositoryConnection) connByThread.get(Thread.currentThread());
            if(conn == null)
            {
                conn = Repository.getRepository().takeConnection();
                connByThread.put(Thread.currentThread(), conn);
            }
            tx = conn.getTransaction();
            transactionByThread.put(Thread.currentThread(), tx);
        }
        return tx;
    }

    /**
     * Returns the calling thread's connection and takes one from the repository on first use. On
     * an AugmentedThread the new connection is stored as an augment together with a finisher that
     * commits the thread's transaction, logs any failure and then returns the connection. A plain
     * thread keeps its connection in connByThread until close(), commitAndClose() or eviction.
     */
    public static ObjectRepositoryConnection conn()
    {
        ObjectRepositoryConnection conn;
        if(AugmentedThread.isAugmentedThread())
        {
            if(AugmentedThread.hasAugment(AUGMENT_REPO_CONNECTION))
                conn = (ObjectRepositoryConnection) AugmentedThread.getAugment(AUGMENT_REPO_CONNECTION);
            else
            {
                conn = Repository.getRepository().takeConnection();
                Runnable finisher = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            tx().commitTransaction();
                        }
                        catch(Exception e)
                        {
                            log.warn(e);
                        }
                        // Runs even when the commit failed, since that exception is caught and
                        // logged above.
                        conn().returnToRepository();
                    }
                };
                AugmentedThread.augment(AUGMENT_REPO_CONNECTION, conn, finisher);
            }
        }
        else
        {
            conn = (ObjectRepositoryConnection) connByThread.get(Thread.currentThread());
            if(conn == null)
            {
                conn = Repository.getRepository().takeConnection();
                connByThread.put(Thread.currentThread(), conn);
            }
        }
        return conn;
    }

    public static PersistentObject add(Object toAdd) throws ObjectRepositoryError
    {
        // conn() is evaluated before tx(), so on a thread that has neither yet, the connection is
        // created first and tx() then draws its transaction from it.
        return conn().add(toAdd, tx());
    }

    public static void commit()
    {
        // Commits but leaves the connection and transaction bound to the thread, so later calls
        // reuse the same transaction object.
        tx().commitTransaction();
    }

    public static <E> E update(E obj) throws ObjectRepositoryError
    {
        return (E) conn().update(obj, tx());
    }

    public static <E> E get(Class<E> forClass, Object key) throws NoSuchObjectException, ObjectRepositoryException
    {
        // JSQLQuery builds a by-key query, which then runs in the thread's transaction.
        return JSQLQuery.getByKeyQuery(forClass, key).getObject(tx());
    }

    public static <E> List<E> get(Class<E> forClass) throws ObjectRepositoryError
    {
        return JSQLQuery.getAllObjectsQuery(forClass).getObjects(tx());
    }

    public static <E> QueryContext<E> getByFieldQuery(Class<E> forClass, String fieldName, Object fieldValue) throws NoSuchObjectException, ObjectRepositoryError
    {
        // Only builds the query context; no connection or transaction is touched here.
        return JSQLQuery.getObjectByFieldQuery(forClass, fieldName, fieldValue);
    }

    public static <E> boolean remove(E toRemove) throws ObjectRepositoryError
    {
        // A null argument returns false before any connection or transaction is created.
        if(toRemove == null)
            return false;
        return conn().remove(toRemove, tx());
    }

    public static ObjectRepository get()
    {
        // The default repository, exactly as Repository.getRepository() returns it.
        return Repository.getRepository();
    }

    public static boolean isTransient(Object obj)
    {
        // Anything that is not a PersistentObject, including null, counts as transient.
        if(!(obj instanceof PersistentObject))
            return true;
        return ((PersistentObject) obj).isTransient();
    }

    public static void close()
    {
        // tx() and conn() create the transaction and connection if the thread has none, so on a
        // fresh thread close() takes a connection only to return it.
        Transaction tx = tx();
        tx.rollbackTransaction();
        // Removed after the rollback; the explicit remove from connByThread below does not fire
        // the eviction listener, so nothing is rolled back twice. Only plain threads are affected,
        // because augments on an AugmentedThread stay in place.
        transactionByThread.remove(Thread.currentThread());
        conn().returnToRepository();
        connByThread.remove(Thread.currentThread());
    }

    public static void commitAndClose()
    {
        // If the commit throws, the entries stay in both maps and the connection is not returned.
        tx().commitTransaction();
        transactionByThread.remove(Thread.currentThread());
        conn().returnToRepository();
        connByThread.remove(Thread.currentThread());
    }

    public static Object getKey(Object anObject)
    {
        // Null for anything that is not a PersistentObject, including null.
        if(anObject instanceof PersistentObject)
            return ((PersistentObject) anObject).getKey();
        else
            return null;
    }

    public static <E> E setKey(E inObject, Object newKey)
    {
        // A PersistentObject gets the key in place and is returned as is. Any other object is
        // wrapped by PersistentObjectBuilder and the new object is returned, so callers must use
        // the return value.
        if(inObject instanceof PersistentObject)
        {
            ((PersistentObject) inObject).setKey(newKey);
            return inObject;
        }
        else
        {
            PersistentObject po = (PersistentObject) new PersistentObjectBuilder(inObject).build();
            po.setKey(newKey);
            return (E) po;
        }
    }

    public static <M> QueryContext<M> getByKey(Class<M> class1, Object key)
    {
        // Same query that get(Class, Object) runs, returned without running it.
        return JSQLQuery.getByKeyQuery(class1, key);
    }

    public static void removeAll(Class<?> toRemove) throws ObjectRepositoryError
    {
        // Uses the connection alone; the thread's transaction is not passed.
        conn().removeAll(toRemove);
    }
}
