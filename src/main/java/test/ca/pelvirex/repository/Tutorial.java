/*
 * A command-line walkthrough of the repository API. main runs one of connect, create, fetch or
 * delete, chosen by the first argument, then exits with 0; a missing or unknown argument exits
 * with -1. connect takes a connection and commits an empty transaction. create stores four Person
 * objects. fetch shows list, iterator, paged, field-matched, ordered and SQL-suffix queries.
 * delete removes Mary by first name and then every remaining Person. fetch and delete find only
 * what an earlier create stored.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.query.QueryContext;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Tutorial walking through basic repository use.
 * To check the repository connection, use: java test.ca.pelvirex.repository.Tutorial connect
 * To create the objects persisted by this class, use: java test.ca.pelvirex.repository.Tutorial create
 * To run a fetch of the objects persisted by this class, use: java test.ca.pelvirex.repository.Tutorial fetch
 * To delete the objects persisted by this class, use: java test.ca.pelvirex.repository.Tutorial delete
 */
public class Tutorial {
	
    // protected constant(s)
	protected static Logger log = LogManager.getLogger(Tutorial.class);
	
	public static void main(String[] args) {
		
        if ( args.length == 0 ) {
		    System.out.println("Expected an argument.  One of: connect, create, fetch, delete");
		    System.exit(-1);
		}
		
		try {
		    if ( args[0].equals("connect") ) {
		    	doConnect();
			}
		    else if ( args[0].equals("create") ) {
			    doCreate();
			}
		    else if ( args[0].equals("fetch") ) {
			    doFetch();
			}
		    else if ( args[0].equals("delete") ) {
		    	doDelete();
			}
		    else {
		    	System.out.println("Unknown operation: "+args[0]+".  Expected one of: connect, create, fetch, delete");
		    	System.exit(-1);
		    }
		} catch (ObjectRepositoryException e) {
			// That's o.k.
			e.printStackTrace();
		}
		// Reached after a caught ObjectRepositoryException as well, so the exit status is still 0.
		// Other exceptions propagate out of main.
		System.exit(0);
	}
	
	
    // exploration of connect method
	private static void doConnect() {
		
		System.out.println("-- Connecting --");
		
		Transaction tx = null;
		ObjectRepository repo = null;
		ObjectRepositoryConnection conn = null;
		try {
    		repo = Repository.getRepository();
    		conn = repo.takeConnection();
    		tx = conn.getTransaction();
    		// For sake of example...
    		log.info("The repository is ready to be used!");
    		tx.commitTransaction();
    	} catch ( Throwable t ) {
    		log.error("Error during run", t);
    		// Rolls back only if a transaction was obtained. The return still runs the finally
    		// block below.
    		if ( tx != null ) tx.rollbackTransaction();
    		return;
    	} finally {
    		// Runs whenever the repository was obtained, even if takeConnection failed and conn is
    		// still null.
    		if ( repo != null ) repo.returnConnection(conn);
    	}
		
	}

	// exploration of create method
	private static void doCreate() throws ObjectRepositoryException {
		
		// The heights feed the SQL-suffix query in doFetch: Alex (185) and John (180) meet >=180,
		// while Sam (175) and Mary (155) do not.
		Person alex = new Person("Alex", "Morgan", "36 End of Internet Cl.", "Noosphere", "T4C 4C4");
		alex.setHeightInCMs(185);
		Person sam = new Person("Sam", "Rivers", "420 Green Loop", "Sloquet Hotsprings", "T4C 0C0");
		sam.setHeightInCMs(175);
		// John and Mary share the last name Smith, so the lastName query in doFetch matches both
		// of them.
		Person john = new Person("John", "Smith", "123 Here Cres.", "Heresville", "910222");
		john.setHeightInCMs(180);
		Person mary = new Person("Mary", "Smith", "123 Here Cres.", "Heresville", "910222");
		mary.setHeightInCMs(155);
		
		Repo.update(alex);
		Repo.update(sam);
		Repo.update(john);
		Repo.update(mary);
		
		log.info("Created objects!");
		
	}

	// exploration of fetch method
	private static void doFetch() {
		
		System.out.println("-- Fetching Objects --");

		List<Person> people = null;
		
		// Some basic fetches
		System.out.println("\nFetch into list");
		people = JSQLQuery.getAllObjectsQuery(Person.class).getObjects();
		for ( Person p : people )
			System.out.println(p);
		
		System.out.println("\nFetch and iterate");
		ResultIterator<Person> peopleI = JSQLQuery.getAllObjectsQuery(Person.class).getObjectIterator();
		while ( peopleI.hasNext() ) {
			Person p = peopleI.next();
			System.out.println(p);
		}
		
		System.out.println("\nFetch and page");
		SubList<Person> somePeople = JSQLQuery.getAllObjectsQuery(Person.class).getObjects(2, 2);
		System.out.println("\nFetched "+somePeople.size()+" people of: "+somePeople.getSuperSetSize()+" from index: "+somePeople.getStartPos());
		for ( Person p : somePeople )
			System.out.println(p);
		
		System.out.println("\nFetch all and page");
		SubList<Person> allPeople = JSQLQuery.getAllObjectsQuery(Person.class).getObjects(0, -1);
		for ( Person p : allPeople )
			System.out.println(p);
		
		System.out.println("\nFetch Smith by lastName field.");
		List<Person> smiths = JSQLQuery.getObjectByFieldQuery(Person.class, "lastName", "Smith").getObjects();
		for ( Person p : smiths )
			System.out.println(p);
		
		System.out.println("\nFetch John Smith by firstName and lastName fields.");
		try {
			// getObject declares NoSuchObjectException. Catching it here lets the rest of the
			// fetches run when no John Smith is stored.
			Person johnSmith = JSQLQuery.getObjectByFieldsQuery(Person.class, new String[] { "firstName", "lastName" }, new Object[] { "John", "Smith" }).getObject();
		    System.out.println(johnSmith);
		} catch (NoSuchObjectException nsoe) {
			System.err.println("No John Smith");
		}
		
		
		// Some more advanced fetches
		System.out.println("Fetching Persons ordered by Last Name");
		QueryContext ctx = JSQLQuery.getAllObjectsQuery(Person.class);
		// Sorts by lastName, then by firstName, both ascending. With the four created people the
		// order is Morgan, Rivers, Smith John, Smith Mary.
		ctx.setOrderFields(new QueryContext.OrderField [] { new QueryContext.OrderField("lastName", QueryContext.OrderField.Ordering.ASCENDING),
				               new QueryContext.OrderField("firstName", QueryContext.OrderField.Ordering.ASCENDING) } );
		people = ctx.getObjects();
		for ( Person p : people )
			System.out.println(p);
		
		// Fetches with a field-based SQL suffix beyond simple order queries.
		System.out.println("Fetching tall people using SQL suffix");
		JSQLClassQuery query = new JSQLClassQuery<Person>(Person.class);
		JSQLClassMapping classMapping = query.getClassMapping();
		JSQLFieldMapping fieldMapping = classMapping.getJSQLFieldMapping("heightInCMs");
		// Builds the condition from the class mapping, so it uses the query's table alias and the
		// column mapped to heightInCMs. For example, alias p and column h give "p.h>=180".
		String sql = classMapping.getSQLTableAbbreviation() + "." + fieldMapping.column.name + ">=180";
		query.setQuerySuffix(sql);
		List<Person> tallPeople = query.createContext().getObjects();
		for ( Person p : tallPeople )
			System.out.println(p);
	}

	private static void doDelete() throws ObjectRepositoryException {
		// Remove Mary
		System.out.println("Removing Mary");
		try {
		    // If no Person has the first name Mary, the exception below prints a message and the
		    // bulk delete still runs.
		    Person mary = JSQLQuery.getObjectByFieldQuery(Person.class, "firstName", "Mary").getObject();
		    Repo.remove(mary);
		    System.out.println("Mary was removed");
		} catch (NoSuchObjectException nsoe) {
			System.err.println("There is no Mary!");
		}
		// Remove all other Person objects
		System.out.println("Removing all other Person objects");
		// Deletes every remaining Person object, whether or not Mary was found above.
		JSQLQuery.deleteObjects(Person.class);
		System.out.println("All Person objects were removed.");
	}
}
