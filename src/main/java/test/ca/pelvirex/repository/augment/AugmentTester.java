/*
 * Round-trips an augmented object through the repository and checks that its augments survive. A
 * SampleAugmented gets a ManualAugment attached, is printed as XML and added to Repo. It is then
 * fetched back by name, where it is expected to carry two augments: the manual one plus an
 * AutomaticAugment. The fetched copy is renamed, given a second ManualAugment and updated, then
 * fetched again under the new name, where three augments are expected. Later checks are nested
 * under earlier ones, so a failed fetch or cast skips the asserts that depend on it.
 */
package test.ca.pelvirex.repository.augment;

import ca.pelvirex.java.augment.Augmented;
import ca.pelvirex.java.augment.Augmentor;
import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.xml.io.ClassTransformer;

import org.junit.Test;

public class AugmentTester extends UnitTest {

	private static final String AUGMENTED_NAME = "augment tester";

	@Test
	public void test(){

		testSection("Augment");
		
		SampleAugmented obj = new SampleAugmented(AUGMENTED_NAME);
		// Only the returned Augmented object is persisted; obj is later overwritten by the fetched
		// copy.
		Augmented augd = (Augmented) Augmentor.augment(obj, new ManualAugment("a manual augment"));
		System.out.println(new ClassTransformer(augd).toString());
		testPassed("toXML");

		PersistentObject added = Repo.add(augd);
		testPassed("Persisted");
		System.out.println(new ClassTransformer(added).toString());
		
		try {
			// A NoSuchObjectException becomes null, so the "fetched" check reports the miss
			// instead of the test throwing.
			obj = Repo.getByFieldQuery(SampleAugmented.class, "name", AUGMENTED_NAME).getObject();
			System.out.println(new ClassTransformer(obj).toString());
		} catch (NoSuchObjectException e) {
			obj = null;
		}
		test("fetched",
			obj != null,
			"No "+ SampleAugmented.class.getName() +" with name: "+AUGMENTED_NAME);
		if (test("is augmented",
			obj instanceof Augmented,
			"Fetched object not augmented.")){
			augd = (Augmented) obj;
			test("fetched manual",
				augd.getAugments().hasAugment(ManualAugment.class));
			test("fetched automatic",
				augd.getAugments().hasAugment(AutomaticAugment.class));
			// The count is two: the manual augment added above plus the automatic one, which
			// AutomaticAugment's annotation ties to SampleAugmented.
			test("fetched correct number of augments",
				augd.getAugments().getAugments().size() == 2);
			
			// change the object, to force an update
			obj.setName("changed");
			
			// add another augment
			Augmentor.augment(obj, new ManualAugment("another manual"));


			// and update the augmented object
			Repo.update(obj);
			
			try {
				obj = Repo.getByFieldQuery(SampleAugmented.class, "name", "changed").getObject();
				System.out.println(new ClassTransformer(obj).toString());
			} catch (NoSuchObjectException e) {
				obj = null;
			}
			if (test("again fetched",
				obj != null,
				"No "+ SampleAugmented.class.getName() +" with name: "+"changed")){
				if (test("again is augmented",
					obj instanceof Augmented,
					"Fetched object not augmented.")){
					augd = (Augmented) obj;
					test("again fetched manual",
						augd.getAugments().hasAugment(ManualAugment.class));
					test("again fetched automatic",
						augd.getAugments().hasAugment(AutomaticAugment.class));
					// The count is three: the first manual augment, the automatic one, and the
					// second manual augment added before the update.
					test("again fetched correct number of augments",
						augd.getAugments().getAugments().size() == 3);
				}
			}
			
		}
		
		testsFinish();
	}
}
