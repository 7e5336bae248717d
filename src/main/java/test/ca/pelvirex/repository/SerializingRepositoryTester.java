/*
 * Runs a create, fetch, update, fetch, delete, fetch cycle on a serializing repository stored at a
 * fixed file path. It uses one connection and one Transaction object, which is committed after
 * each change and then used again. Each fetch is a class query for TestObject that returns a
 * single object. The last fetch must return null, or an IllegalStateException is thrown. Every
 * exception is printed to stderr and swallowed, so run returns normally, and the connection goes
 * back to the repository only when every step succeeds.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.query.ClassQuery;
import ca.pelvirex.repository.serializing.SerializingDBImpl;
import ca.pelvirex.repository.serializing.SerializingObjectRepository;
import ca.pelvirex.repository.util.PersistentObjectImpl;

import org.apache.log4j.Category;

/**
 * This class runs tests that should work on the Serializing
 * object repository.
 */
public class SerializingRepositoryTester extends Application {

  /* static references */
  private static Category log = Category.getInstance(SerializingRepositoryTester.class.getName());

	static { mainClass = SerializingRepositoryTester.class; }

  /* static constants */
	public static final String DB_FILE = "/usr/home/tester/repo/src/test/test.db";

  /* constructor(s) */
	public SerializingRepositoryTester() {
		super("Tests serialization repository");
	}

  /* abstract method implementations */

	protected void run(ArgumentContext ctx) throws Throwable {
		try {
			ObjectRepository repo = new SerializingObjectRepository(new SerializingDBImpl(DB_FILE));
      ObjectRepositoryConnection conn = repo.takeConnection();
      // The same Transaction serves every later step; it is committed after each change rather
      // than replaced.
      Transaction tx = conn.getTransaction();

      // Add an object!
      TestObject currObj = new TestObject("1st object");
			log.info("Adding: "+currObj);
      conn.update(currObj, tx);
			tx.commitTransaction();
			log.info("Added");

      // Fetch the object!!
			log.info("Fetching stored object");
      ClassQuery<TestObject> query = new ClassQuery<TestObject>(TestObject.class);
      currObj = query.createContext().getObject(tx);
			log.info("Fetched: "+currObj);

      // Update the object!!!
			log.info("Changing name and updating");
      // The instance changed here is the one the query returned, so the update targets that stored
      // object.
      currObj.setName("Changed name");
      conn.update(currObj, tx);
      tx.commitTransaction();
	
			// Fetch the object again!!!
			log.info("Fetching stored object again");
      currObj = new ClassQuery<TestObject>(TestObject.class).createContext().getObject(tx);
			log.info("Fetched: "+currObj);

      // Delete the object!!!!
			log.info("Deleting stored object");
			conn.remove(currObj, tx);
      tx.commitTransaction();
			log.info("Should now be deleted");

			// Fetch the object again!!!!
			log.info("Attempting to fetch stored object again (should fail)");
      currObj = new ClassQuery<TestObject>(TestObject.class).createContext().getObject(tx);
      // A non-null result means the remove did not take effect. The thrown exception lands in the
      // catch below and is only printed.
      if(currObj != null)
        throw new IllegalStateException("Object was not deleted... is: "+currObj);
			log.info("Was deleted");

			repo.returnConnection(conn);

      log.info("All tests passed.");
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

  /* member classes */
  class TestObject extends PersistentObjectImpl {

    private String name = "";

    TestObject(String name) {
      this.name = name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String toString() {
      return "TestObj: key: "+getKey()+"  name: "+name;
    }
  }

}
