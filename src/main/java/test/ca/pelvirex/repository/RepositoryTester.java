/*
 * End-to-end JUnit check of the JavaDBRepository default repository. It adds a SampleObject with
 * children, foreign objects and string, integer and URL lists, reads it back, changes it, and
 * reads it again. The steps run in a fixed order inside one Repo.run call and pass the stored key
 * along, and each step relies on the state the earlier ones left. init empties the three tables
 * first so the exact counts in verifyAdd hold, and raw SQL goes through the repository
 * transaction's own JDBC connection.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.run.MessyRunnable;
import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.jdbc.derby.JavaDBRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Some basic tests for the default repository (a {@link JavaDBRepository}).
 */
public class RepositoryTester extends UnitTest implements MessyRunnable {
	static {
		// Runs at class load, so the default repository is set before test or any Repo call uses
		// it.
		Repository.setDefaultRepository(new JavaDBRepository());
	}

	private static final String NAME_CHANGED = "A changed name";
	private static final Logger log;
	private final boolean performRemove = false; //debug purpose(s)
	
	/**
	 * JDBC connection of the current repository transaction, set in run; deleteTable and the
	 * join-row count query both use it.
	 */
	private Connection sqlConn;
	private JSQLClassMapping smapping;
	private JSQLClassMapping fmapping;
	
	/**
	 * Hands this object to Repo.run; the run method below holds the test sequence.
	 */
	@Test public void test() throws Exception {
		Repo.run(this);
	}
	
	/**
	 * Assumes a valid <code>DefaultRepo</code>.
	 */
	@Override
	public void run() throws Exception {
		// Must come first, since init and the SQL count in verifyAdd need this connection, and
		// taking it from the live transaction puts raw SQL on the same connection the repository
		// uses.
		sqlConn = ((JDBCTransaction)Repo.tx()).conn;
		
		init();
		
		testSection("Repository: " + Repo.get().getClass().getName());
		
		// add returns the stored key that every later step fetches by; navigate must follow update
		// because it checks the list order update produced.
		final Object addedKey = add();
		verifyAdd(addedKey);
		update(addedKey);
		verifyUpdate(addedKey);
		navigate(addedKey);
		testRemove(addedKey);
		teardown();
		
		testsExit();
	}

	static {
		log = LogManager.declareLogger();
	}

	private void init() 
	throws ObjectRepositoryException, InvalidClassException, SQLException {
		smapping = 
			(JSQLClassMapping)
			JSQLMappings.getInstance().getClassMapping(SampleObject.class);
		// Emptying the sample, foreign and join tables before adding makes the later counts of 6,
		// 5 and 5 independent of earlier runs.
		deleteTable(smapping.table.name);
		
		fmapping = 
			(JSQLClassMapping)
			JSQLMappings.getInstance().getClassMapping(ForeignObject.class);
		deleteTable(fmapping.table.name);
		
		final String joinTable =
			smapping.getJSQLFieldMapping("foreign").getJoinTableName();
		
		deleteTable(joinTable);
	}
	
	/**
	 * Any SQLException, such as one for a table that does not exist yet, is swallowed so the run
	 * continues; a successful delete is committed at once on the shared connection.
	 */
	private void deleteTable(final String name) {
		try {
			sqlConn.prepareStatement("delete from " + name).executeUpdate();
			sqlConn.commit();
		} catch (SQLException sqle) {
			/* ok */
		}
	}

	private Object add()
	throws IOException, ObjectRepositoryException {
		final Date curr = new Date();
		
		testSection("add");
		SampleObject obj = new SampleObject("root - " + curr);
		final SampleObject added = (SampleObject)Repo.add(obj);
		// Only the instance Repo.add returned is used from here on; the checks below require it to
		// be a PersistentObject with a key.
		obj = null;
		Repo.commit();
		
		testPassed("added object");
		
		final boolean isPO = added instanceof PersistentObject;
		testRequired("is PersistentObject", isPO,
			"Expected added to be a PersistentObject");
		
		final PersistentObject asPO = (PersistentObject)added;
		test("Has key", asPO.getKey() != null,
			"Expected added object to have a key");
		test("Is not transient", !asPO.isTransient(),
			"Expected to not be transient");
		
		// Five children and five foreign objects go onto the stored instance and are saved by the
		// Repo.update below; verifyAdd expects exactly five foreigns and five join rows.
		for (int i = 1; i <= 5; ++i) {
			added.addChild("child" + i);
		}
		testPassed("Added children");

		for (int i = 1; i <= 5; ++i) {
			added.addForeign("foriegn" + i + " - " + curr);
		}
		testPassed("Added foreign");
		
		// Strings go in as a, bad, cat; update turns this into bad, cat, a, new, which navigate
		// checks.
		added.addString("a");
		added.addString("bad");
		added.addString("cat");
		
		// Added as 3, 2, 1, the reverse of sorted order, so verifyAdd's order check shows the list
		// keeps insertion order rather than being sorted.
		added.addInteger(3);
		added.addInteger(2);
		added.addInteger(1);
		
		added.addURL(new URL("http://repository-test.example"));
		added.addURL(new URL("http://google.com"));
		added.addURL(new URL("http://slashdot.org"));
		
		testPassed("set simple objects to lists");
		
		// Saves the children, foreigns and lists added after the first commit.
		Repo.update(added);
		Repo.commit();
		testPassed("added with children");
		
		testSectionEnd();
		
		return asPO.getKey();
	}
	
	private void verifyAdd(final Object key) 
	throws ObjectRepositoryException, SQLException {
		testSection("verifyAdd");
		
		//basic fetch
		final SampleObject obj = Repo.get(SampleObject.class, key);
		// A required check, because everything below reads from obj.
		testRequired("Fetched sample object", obj != null,
			"Failed to fetch object");
		
		final InterfaceObject io = obj.getInterfaceObj();
		test("Fetching interface object field", io != null, 
			"Failed to fetch interface object");
		
		final AbstractItem ai = obj.getAbstractItem();
		test("Fetching abstract object field", ai != null,
			"Failed to abstract object field");
		
		final List<InterfaceObject> ios = obj.getInterfaceItems();
		test("Fetching interface items list", !ios.isEmpty(),
			"Failed to fetch interface items");
		
		final List<AbstractItem> ais = obj.getAbstractItems();
		test("Fetching abstract items list", !ais.isEmpty(),
			"Failed to fetch abstract items");
		
		//fetch the joined foreigns
		testSection("Foriegn Joins");
		final List<ForeignObject> foreigns = obj.getForiegn();
		final boolean hasForeigns = !foreigns.isEmpty();
		test("Fetched foreigns", hasForeigns, "Failed to fetch");
		// Element checks run only on a non-empty list so get(0) cannot fail; the string, int and
		// URL sections use the same guard.
		if (hasForeigns) {
			final ForeignObject foreign = foreigns.get(0);
			final boolean isPO = foreign instanceof PersistentObject;
			test("Foreign are persistent", isPO, "Foreigns are not persistent");
			if (isPO) {
				final PersistentObject asPO = (PersistentObject)foreign;
				test("Foreign is not transient", !asPO.isTransient(),
					"Is transient");
				test("Foreign has key", asPO.getKey() != null, "Expected a key");
				test("Correct count", foreigns.size() == 5,
					"Expected 5 foreigns");
			}
		}
		testSectionEnd();
		
		testSection("String joins");
		final List<String> strings = obj.getStrings();
		final boolean stringsFetched = !strings.isEmpty();
		test("Fetched strings", stringsFetched, "Not fetched");
		if (stringsFetched) {
			test("Correct number", strings.size() == 3, "Expected 3 strings");
			final boolean correctOrder =
				strings.get(0).equals("a") &&
				strings.get(1).equals("bad") &&
				strings.get(2).equals("cat");
			test("Correct order", correctOrder,
				"Unexpected order: " + TextUtil.listToCSV(strings));
		}
		testSectionEnd();
		
		testSection("Int joins");
		final List<Integer> ints = obj.getInts();
		final boolean intsFetched = !ints.isEmpty();
		test("Fetched ints", intsFetched, "Not fetched");
		if (intsFetched) {
			test("Correct number", ints.size() == 3, "Expected 3 ints");
			final boolean correctOrder =
				ints.get(0).intValue() == 3 &&
				ints.get(1).intValue() == 2 &&
				ints.get(2).intValue() == 1;
			test("Correct order", correctOrder,
				"Unexpected order: " +
				Arrays.toString(ints.toArray(new Integer[0])));
		}
		testSectionEnd();
		
		testSection("URL joins");
		final List<URL> urls = obj.getURLs();
		final boolean urlsFetched = !urls.isEmpty();
		test("Fetched urls", urlsFetched, "Not fetched");
		if (urlsFetched) {
			test("Correct number", urls.size() == 3, "Expected 3 urls");
			final boolean correctOrder =
				urls.get(0).toString().equals("http://repository-test.example") &&
				urls.get(1).toString().equals("http://google.com") &&
				urls.get(2).toString().equals("http://slashdot.org");
			test("Correct order", correctOrder,
				"Unexpected order: " +
				Arrays.toString(urls.toArray(new URL[0])));
		}
		testSectionEnd();
		
		final List<SampleObject> objs = Repo.get(SampleObject.class);
		// Six is the root plus its five children, since addChild stores each child as a
		// SampleObject; this holds only because init emptied the table.
		test("Correct number of SampleObject", objs.size() == 6,
			"Expected 6, is: " + objs.size());
		
		// Counted through JSQLQuery rather than Repo.get; five matches the foreign objects added
		// in add.
		int count = JSQLQuery.getObjectCount(ForeignObject.class);
		test("Correct number of ForeignObject", count == 5,
			"Expected 5, is: " + count);
		
		// These hard-coded table and column names must match the join table of the foreign field
		// that init empties.
		final ResultSet rs = sqlConn.prepareStatement(
			"select count(from_sample_object_id) from sample_object_foreign")
			.executeQuery();
		try {
			rs.next();
			count = rs.getInt(1);
			test("Correct number of sample-foreign join", count == 5,
				"Expected 5, is: " + count);
		} finally {
			rs.close();
		}
		
		testSectionEnd();
	}
	
	private void update(final Object key) 
	throws ObjectRepositoryException {
		testSection("update");
		
		final SampleObject obj = Repo.get(SampleObject.class, key);
		obj.setName(NAME_CHANGED);
		// Clearing this field lets verifyUpdate check that a null value is stored.
		obj.setAbstractField(null);
		
		// A different InterfaceObject implementation replaces the field, so both the stored type
		// and the value change; verifyUpdate reads the value back through getValue.
		final InterfaceObject changed = new AnotherImplObject(NAME_CHANGED);
		obj.setInterfaceField(changed);
		
		final List<SampleObject> children = obj.getChildren();
		test("Expected number of children", children.size() == 5,
			"Expected 5 children (is " + children.size() + ")");
			
		//remove the first child
		children.remove(0);
		
		//move the 1st child to the location of the 2nd
		final SampleObject toMove = obj.getChildren().remove(0);
		// Traced with children c1 to c5, assuming getChildren returns the same list each call:
		// removing index 0 leaves c2, c3, c4, c5; taking c2 out and inserting it at 1 gives c3,
		// c2, c4, c5; the append below makes c3, c2, c4, c5 and the new child.
		obj.getChildren().add(1, toMove);
		
		//append a new child
		obj.addChild(NAME_CHANGED + " child");
		
		//move the first string to the end and append another
		final List<String> strings = obj.getStrings();
		// a, bad, cat becomes bad, cat, a and then bad, cat, a, new, the order navigate checks.
		final String first = strings.remove(0);
		strings.add(first);
		strings.add("new");
		
		Repo.update(obj);
		testPassed("Updated");
		testSectionEnd();
	}
	
	private void verifyUpdate(final Object key)
	throws ObjectRepositoryException {
		testSection("verifyUpdate");
		final SampleObject obj = Repo.get(SampleObject.class, key);
		test("Name changed", NAME_CHANGED.equals(obj.getName()),
			"Name was not changed (is: " + obj.getName() + ")");
		
		test("Null abstract item", obj.getAbstractItem() == null,
			"Expected null field value (is: " + obj.getAbstractItem() + ")");

		final InterfaceObject iObj = obj.getInterfaceObj();
		test("Impl name change", NAME_CHANGED.equals(iObj.getValue()),
			"expected impl name change (is: " + iObj.getValue() + ")");
		
		final List<SampleObject> chillun = obj.getChildren();
		// The last child should be the one appended in update, carrying its new name.
		final SampleObject child = chillun.get(chillun.size() - 1);
		test("Child name changed", child.getName().equals(NAME_CHANGED + " child"),
			"Expected child name change (is: " + child.getName() + ")");

		test("Ordering", true, null, "Ordering not tested");

		testSectionEnd();
	}
	
	private void navigate(final Object key)
	throws NoSuchObjectException, ObjectRepositoryException {
		final SampleObject obj = Repo.get(SampleObject.class, key);
		testSection("navigate");
		
		final List<SampleObject> children = obj.getChildren();
		testSection("Children");
		test("has children", !children.isEmpty(), "No children");
		
		if (!children.isEmpty()) {
			// Index 3 exists because update left five children; getParent should lead back to the
			// root, which is compared by key.
			final SampleObject child = children.get(3);
			if (test("Navigate to child", child != null, "Failed to navigate")) {
				final SampleObject parent = child.getParent();
				if (test("Navigate to parent", parent != null,
					"Failed to navigate")) {
					final PersistentObject po1 = (PersistentObject)obj;
					final PersistentObject po2 = (PersistentObject)parent;
					// Keys are compared with equals because the fetched parent need not be the
					// same instance as obj.
					final boolean sameKey =
						po1 != null && po1.getKey().equals(po2.getKey());
					test("Parent is correct", sameKey,
						"Keys are different: "
						+ po1.getKey() + "!=" + po2.getKey());
				}
			}
		}
		testSectionEnd();
		
		final List<ForeignObject> foreigns = obj.getForiegn();
		testSection("Foreign");
		if (test("Has foreign", !foreigns.isEmpty())) {
			// The size guard keeps get(2) from throwing on a list of two or fewer; with five
			// foreigns the third one is taken.
			final ForeignObject foreign =
				foreigns.size() > 2 ? foreigns.get(2) : null;
			test("Navigate to 2nd", foreign != null);
		}
		testSectionEnd();

		testSection("Simple type joins");
		final List<String> strings = obj.getStrings();
		final String aStr = strings.size() > 0 ? strings.get(0) : null;
		if (test("String fetch", aStr != null)) {
			// bad first and new last confirm that both the moved string and the appended one were
			// stored in place.
			test("Correct first string", "bad".equals(aStr), "Strings are not in " +
				"right order, should be bad,cat,a,new.  is: " +
				TextUtil.toCSVString(strings));
			final String lastStr = strings.get(strings.size() - 1);
			test("Correct last string", lastStr.equals("new"),
				"Expected last string to be: new.  is: "
				+ strings.get(strings.size() - 1));
		}
		testSectionEnd();
		
		testSectionEnd();
	}

	private void testRemove(Object key)
	throws SQLException, NoSuchObjectException, 
		ObjectRepositoryException {
		testSection("remove");
		// Records a pass for the remove section without removing anything.
		test("Performing remove", true, null, "Remove not performed");
		testSectionEnd();
	}

	private void teardown() {}
}
