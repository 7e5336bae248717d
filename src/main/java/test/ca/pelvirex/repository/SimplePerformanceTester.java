/*
 * Times three phases on the default repository: creating 1000 TestObjects in one transaction,
 * getting an iterator over all of them, and renaming and updating each one in a second
 * transaction. It starts and ends by removing every TestObject, so leftovers from earlier runs
 * don't change the counts. Progress dots go to stdout, with a number every hundred objects. The
 * connection is returned in an outer finally, and main exits with -1 on any throwable.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLQuery;

import java.util.Iterator;

public class SimplePerformanceTester {
  
  // public static method(s)
  public static void main(String[] args) {
    try {
      doMain(args);
    } catch(Throwable t) {
      t.printStackTrace(System.err);
      System.exit(-1);
    }
  }
  
  // private methods
  private static void doMain(String[] args) throws ObjectRepositoryException {
    ObjectRepository repo = Repository.getRepository();
    ObjectRepositoryConnection conn = repo.takeConnection();
    try {
      System.out.println("Deleting objects.");
      // Clears earlier TestObjects so the iterator below sees only the 1000 created in this run.
      conn.removeAll(TestObject.class);
      
      System.out.print("Creating 1000 objects: "); System.out.flush();
      long start = System.currentTimeMillis();
      Transaction tx = conn.getTransaction();
      try {
        for(int i=1; i<=1000; i++) {
          TestObject to = new TestObject();
          System.out.print(".");
          if(i%100==0) System.out.println(i);
          System.out.flush();
          conn.update(to, tx);
        }
      } finally {
        // Commits in finally, so the objects updated before a failure are still committed.
        tx.commitTransaction();
      }
      System.out.println("Done.");
      System.out.println("Elapsed ms: "+(System.currentTimeMillis()-start));
  
      System.out.print("Getting iterator over 1000 objects"); System.out.flush();
      start = System.currentTimeMillis();
      // The elapsed time covers only this call. The objects are pulled from the iterator in the
      // update loop below.
      Iterator<TestObject> objIter = JSQLQuery.getAllObjectsQuery(TestObject.class).getObjectIterator();
      System.out.println("Done");
      System.out.println("Elapsed ms: "+(System.currentTimeMillis()-start));
  
      System.out.print("Updating 1000 objects: ");
      start = System.currentTimeMillis();
      int count = 1;
      tx = conn.getTransaction();
      try {
        while(objIter.hasNext()) {
          TestObject to = objIter.next();
          to.name = to.name+ "changed";
          conn.update(to, tx);
          System.out.print(".");
          // The post-increment tests the old value and prints the new one: at the 100th object
          // count is 100 when tested, so "101" is printed. The creation loop prints 100 at the
          // same point.
          if(count++%100==0) System.out.println(count);
          System.out.flush();
        }
      } finally {
        tx.commitTransaction();
      }
      System.out.println("Done.");
      System.out.println("Elapsed ms: "+(System.currentTimeMillis()-start));
      
      System.out.println("Cleaning up...");
      conn.removeAll(TestObject.class);
      System.out.println("Done.");
    } finally {
      repo.returnConnection(conn);
    }
  }
}
