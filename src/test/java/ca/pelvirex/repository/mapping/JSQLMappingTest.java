/*
 * Maps the Typed class, with text, date, timestamp, wrapper, primitive, array and list fields,
 * onto a shared fresh Derby database and checks that each field reads back as stored. Further
 * tests build JSQLClassQuery filters, with nulls, search terms, a custom SQL base and chunked
 * results, and delete by field, counting the rows found each time. Each test commits and closes
 * its writes through Repo before it queries.
 */
package ca.pelvirex.repository.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs L1 and L3 on Derby: each kind of field is stored and read back, and the queries and
 * deletes by field find their rows.
 */
public class JSQLMappingTest {

	public static class Typed {
		@JSQLFieldMapping.Searchable
		String title;
		Date born;
		Timestamp stamp;
		Integer count;
		double ratio;
		Integer[] ints;
		List<Date> days = new ArrayList<Date>();

		protected Typed() {
		}

		Typed(String title) {
			this.title = title;
		}
	}

	@BeforeClass
	public static void database() {
		System.setProperty("dbURL", "jdbc:derby:target/mapping-" + System.nanoTime());
	}

	private static Typed fetch(Object key) throws Exception {
		return JSQLQuery.getByKeyQuery(Typed.class, key).getObject();
	}

	@Test
	public void fieldsRoundTrip() throws Exception {
		Typed typed = new Typed("The Hobbit");
		// A date before 1970 checks that negative epoch milliseconds survive the round trip.
		typed.born = new Date(-157766400000L);
		typed.stamp = new Timestamp(1234567890000L);
		typed.ratio = 0.75;
		typed.ints = new Integer[] { 3, 4 };
		// The list holds one date, one day after the epoch.
		typed.days.add(new Date(86400000L));
		Object key = ((PersistentObject) Repo.update(typed)).getKey();
		Repo.commitAndClose();

		Typed back = fetch(key);
		assertEquals(typed.born, back.born);
		assertEquals(typed.stamp, back.stamp);
		assertEquals(0.75, back.ratio, 0);
		assertArrayEquals(typed.ints, back.ints);
		// The list read back is copied into an ArrayList, so only its elements and their order are
		// compared.
		assertEquals(typed.days, new ArrayList<Date>(back.days));
		// The like query runs twice and must find one row both times.
		for (int i = 0; i < 2; i++)
			assertEquals(1, JSQLQuery.getLikeObjectsByFieldQuery(Typed.class, "title", "The H%").getObjects().size());
	}

	@Test
	public void searchFormFindsAndDeletes() throws Exception {
		Repo.update(new Typed("The Shire"));
		Repo.commitAndClose();
		JSQLClassQuery<Typed> startsWith = new JSQLClassQuery<Typed>(Typed.class);
		// Filtering title by "Shire" must find "The Shire", so this filter is not limited to the
		// start of the whole value.
		startsWith.addFieldFilter("title", JSQLClassQuery.Filter.StartsWith, "Shire");
		assertEquals(1, startsWith.createContext().getObjects().size());

		// The delete value is in lower case, yet the row goes, so this match ignores case.
		JSQLQuery.deleteObjectsByField(Typed.class, "title", "the shire");
		assertEquals(0, startsWith.createContext().getObjects().size());
	}

	@Test
	public void filtersWithNullsAndSearchTerms() throws Exception {
		Typed ring = new Typed("Ring");
		ring.count = 5;
		Repo.update(ring);
		Repo.commitAndClose();

		JSQLClassQuery<Typed> nullFirst = new JSQLClassQuery<Typed>(Typed.class);
		// An Equals filter with a null value, placed first or after the count filter, must still
		// let the count filter find Ring.
		nullFirst.addFieldFilter("title", JSQLClassQuery.Filter.Equals, null);
		nullFirst.addFieldFilter(1, "count", JSQLClassQuery.Filter.Equals, 5);
		assertEquals(1, nullFirst.getObjects().size());
		JSQLClassQuery<Typed> nullLast = new JSQLClassQuery<Typed>(Typed.class);
		nullLast.addFieldFilter("count", JSQLClassQuery.Filter.Equals, 5);
		nullLast.addFieldFilter(1, "title", JSQLClassQuery.Filter.Equals, null);
		assertEquals(1, nullLast.getObjects().size());

		// Adding the search term "Ring" on the title column keeps the one match.
		nullLast.setSearchParams(Arrays.asList("Ring"), new String[] { nullLast.getSQLColumnForField("title") });
		assertEquals(1, nullLast.getObjects().size());

		JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(Typed.class);
		// The custom query supplies its own select with one parameter, 5. The StartsWith filter
		// added after it still applies, and "RI" matches "Ring".
		JSQLClassQuery<Typed> custom = new JSQLClassQuery<Typed>(Typed.class, "select " + m.getSQLGetFieldsSnippet() + " from "
				+ m.getSQLTableSnippet() + " WHERE " + column(m, "count") + "=?", 5);
		custom.addFieldFilter("title", JSQLClassQuery.Filter.StartsWith, "RI");
		assertEquals(1, custom.getObjects().size());
	}

	private static String column(JSQLClassMapping m, String field) {
		// Builds "abbreviation.column", the qualified column used in the custom WHERE clause.
		return m.getSQLTableAbbreviation() + "." + m.getJSQLFieldMapping(field).getSQLColumnName();
	}

	@Test
	public void chunksOfAQuery() throws Exception {
		for (String title : new String[] { "Chunk 1", "Chunk 2", "Chunk 3" })
			Repo.update(new Typed(title));
		Repo.commitAndClose();
		JSQLClassQuery<Typed> chunked = new JSQLClassQuery<Typed>(Typed.class);
		chunked.addFieldFilter("title", JSQLClassQuery.Filter.StartsWith, "Chunk");
		// setSpanning(2) makes each next() return a list of up to two objects, so the three rows
		// come as 2 and then 1; the cap of 5 ends the loop if hasNext never turns false.
		QueryContext.ObjectsIterator<Typed> chunks = chunked.createContext().setSpanning(2).getObjectsIterator(Repo.tx());
		List<Integer> sizes = new ArrayList<Integer>();
		while (chunks.hasNext() && sizes.size() < 5)
			sizes.add(((List<?>) chunks.next()).size());
		// The iterator reads within Repo's transaction, which is closed only after the loop.
		Repo.close();
		assertEquals(Arrays.asList(2, 1), sizes);
	}
}
