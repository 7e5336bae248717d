/*
 * Checks which MainObject fields load eagerly and which load on first access. It stores a
 * MainObject with four AnObject fields and three BackObjects, fetches it by key, and inspects XML
 * dumps. The required first field and the getter-less fourth field are expected at once. The
 * second field is expected only after getSecond(), and the third only after its declared get
 * method, getTheThird(). It then refetches one BackObject by key and expects getHolder() to load
 * the owning MainObject through the join.
 */
package test.ca.pelvirex.repository.lazy;

import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.xml.io.ClassTransformer;

import org.junit.Test;

public class LazyLoaderTest extends UnitTest {

	public static void main(String[] args) {
	}

	@Test
	public void testLazyLoading(){

		testSection("lazy");
		
		MainObject pObj = new MainObject("fuddle", 
				new AnObject("first obj"),
				new AnObject("second obj"),
				new AnObject("third obj"),
				new AnObject("fourth obj"),
				new BackObject(),
				new BackObject(),
				new BackObject()
				);
		// The returned object is kept instead of the original, since only it is expected to be a
		// PersistentObject with a key.
		pObj = Repo.update(pObj);
		test("persisted", pObj instanceof PersistentObject);
		System.out.println(new ClassTransformer(pObj));
		
		try {
			MainObject fetchObj = JSQLQuery.getObjectByKeyQuery(MainObject.class, ((PersistentObject)pObj).getKey()).getObject();
			
			String xmlDump = new ClassTransformer(fetchObj).toString();
			// The dump is read as text, so the presence of an AnObject's name means that field has
			// been loaded.
			boolean passed = xmlDump.contains("first obj") &&
				!xmlDump.contains("second obj") &&
				!xmlDump.contains("third obj") && 
				xmlDump.contains("fourth obj");
			test("fetched first: required",
				passed,
				"Only first obj was expected in:\n"+ xmlDump);

			fetchObj.getSecond();

			xmlDump = new ClassTransformer(fetchObj).toString();
			passed = xmlDump.contains("first obj") &&
				xmlDump.contains("second obj") &&
				!xmlDump.contains("third obj") && 
				xmlDump.contains("fourth obj");
			test("fetched second: no explicit get method",
				passed,
				"The second obj was not fetched with a call to getSecond() in:\n"+ xmlDump);

			fetchObj.getTheThird();

			xmlDump = new ClassTransformer(fetchObj).toString();
			passed = xmlDump.contains("first obj") &&
				xmlDump.contains("second obj") &&
				xmlDump.contains("third obj") && 
				xmlDump.contains("fourth obj");
			test("fetched third: explicit get method",
				passed,
				"The third obj was not fetched with a call to explicit getMethod, getTheThird() in:\n"+ xmlDump);

			passed = xmlDump.contains("fourth obj");
			test("fetched fourth: fetch without accessor",
				passed,
				"The fourth obj was not fetched, when it should always be fetched due to missing get method in:\n"+ xmlDump);
			
			BackObject cb = fetchObj.backs.get(0);
			cb = JSQLQuery.getObjectByKeyQuery(BackObject.class, ((PersistentObject)cb).getKey()).getObject();
			MainObject mo = cb.getHolder();
			if (test("fetched JoinedFrom field",
				mo != null,
				"MainObject was not lazy fetched on getHolder()")){
				// cb was taken as the first back, so the holder's first back should be the same
				// stored row and the two keys must match.
				Object k1 = ((PersistentObject) cb).getKey();
				Object k2 = ((PersistentObject) mo.backs.get(0)).getKey();
				test("fetched JoinedFrom field",
					k1.equals(k2),
					"Retrieved key was not as expected ("+ k1 +"!="+ k2 +")");
			}

		} catch (NoSuchObjectException e) {
			e.printStackTrace();
		}
		testsFinish();
	}
}
