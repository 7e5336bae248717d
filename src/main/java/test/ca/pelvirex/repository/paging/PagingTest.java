/*
 * Runs inside Repo.run as a paging test: it stores a holder with 112 zero-padded items and reloads
 * it. It then narrows the reloaded list through its paging window and ordering settings. After
 * each change of starting offset, span or order field, it iterates the list and checks page size,
 * total size and the first or last name.
 */
package test.ca.pelvirex.repository.paging;

import ca.pelvirex.java.run.MessyRunnable;
import ca.pelvirex.java.test.UnitTest;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.query.ClassQuery;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

import org.junit.Test;

public class PagingTest extends UnitTest implements MessyRunnable {
	
	private static final int ITEM_COUNT = 112;
	
	@Test
	public void test() throws Exception {
		Repo.run(this);
	}

	@Override
	public void run() throws Exception {
		
		testSection("Object paging");
		
		// Clears both entity types first so the superset count only reflects this run's 112 items.
		Repo.conn().removeAll(PagedItem.class, PagingHolder.class);
		
		PagingHolder holder = new PagingHolder("test");
		
		for(int i=1;i<=ITEM_COUNT;i++) {
			// Pads to three digits so names sort as text in numeric order, e.g. 7 becomes "07"
			// then "007", and 42 becomes "042".
			String numStr = "" + i;
			if(i<10)
				numStr = "0" + numStr;
			if(i<100)
				numStr = "0" + numStr;
			holder.items.add(new PagedItem("item-"+numStr));
		}
		
		// The stored object is cast to PersistentObject to read the key used to reload the holder.
		Object holderKey = ((PersistentObject)Repo.update(holder)).getKey();
		
		holder = Repo.get(PagingHolder.class,holderKey);
		
		test("112 initial items", holder.items.size() == ITEM_COUNT);
		
		// STARTING AT ZERO
		
		holder = Repo.get(PagingHolder.class,holderKey);
		
		@SuppressWarnings("unchecked")
		PersistentList<PagedItem> pList = (PersistentList<PagedItem>)holder.items;
		pList.setStarting(0);
		pList.setSpanning(10);
		
		System.out.println("Fetched first 10:");
		for(PagedItem curr:pList) {
			System.out.println("\t"+curr);
		}
		
		test("Fetched 10", pList.size() == 10);
		test("SuperSetSize correct", pList.getSuperSetSize() == ITEM_COUNT);
		// The last of the first ten is expected to be item-010.
		test("Fetched first 10", pList.get(pList.size()-1).getName().equals("item-010"));
		
		// STARTING AT TEN
		
		pList.setStarting(10);
		// Offset 10 with span 11 covers items 11 to 21, so the last is item-021.
		pList.setSpanning(11);
		
		System.out.println("Fetched next 11:");
		for(PagedItem curr:pList) {
			System.out.println("\t"+curr);
		}
		
		test("Fetched 11", pList.size() == 11);
		test("Fetched next 11", pList.get(pList.size()-1).getName().equals("item-021"));
		
		// ORDERED BY name DESCENDING
		
		pList.setStarting(0);
		pList.setSpanning(12);
		// Descending by name puts item-112 first; padding keeps it above item-099 as text.
		pList.setOrderField("name",ClassQuery.Order.DESCENDING);
		
		System.out.println("Fetched first 12 by name DESCENDING:");
		for(PagedItem curr:pList) {
			System.out.println("\t"+curr);
		}
		
		test("Fetched 12", pList.size() == 12);
		test("Order correct", pList.get(0).getName().equals("item-112"));
		
		// ORDERED BY random ASCENDING
		
		pList.setSpanning(13);
		// The offset is still 0 here; the check below expects this single-argument form to order
		// by random ascending.
		pList.setOrderField("random");
		
		System.out.println("Fetched all by random ASCENDING:");
		for(PagedItem curr:pList) {
			System.out.println("\t"+curr);
		}
		
		test("Fetched 13", pList.size() == 13);
		// Random values can repeat, so only non-decreasing order of the first two items is
		// checked.
		test("Order correct", pList.get(0).getRandom()<=pList.get(1).getRandom());
		
		testsFinish();
	}
	
}
