/*
 * Parses condition text against the Item class into a ClassQuery, binds one value per condition in
 * order, and compares the SQL serialized for table ITEM. The expected strings show how conditions
 * are grouped and that quoted values and != are kept. The last check shows that an unknown field
 * fails to parse.
 */
package ca.pelvirex.repository.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ca.pelvirex.repository.basic.query.SQLSerializer;

import org.junit.Test;

/**
 * Job L3: query conditions written as text are parsed into groups, and the native query's SQL
 * gives each condition its own value.
 */
public class QueryParsingTest {

	public static class Item {
		String brand;
		Integer count;
		String title;

		protected Item() {
		}
	}

	private static ClassQuery<Item> parse(String conditions) {
		ClassQuery<Item> query = new ClassQuery<Item>(Item.class);
		CompoundFieldSpecification.parseFieldConditions(query, Item.class, conditions);
		return query;
	}

	private static String sql(ClassQuery<Item> query, Object... values) throws Exception {
		QueryContext<Item> context = query.createContext();
		// Values are bound in the order the conditions appear, and each one is written quoted next
		// to its upper-case field name.
		for (Object value : values)
			context.bind(value);
		return SQLSerializer.serialize("ITEM", context);
	}

	@Test
	public void conditionsParseIntoGroups() throws Exception {
		assertEquals("select * from ITEM where BRAND='x' and COUNT='1'", sql(parse("brand = x and count = 1"), "x", 1));
		// With three conditions joined by "and", the last two are grouped in brackets.
		assertEquals("select * from ITEM where BRAND='x' and (COUNT='1' and TITLE='t')",
				sql(parse("brand = x and count = 1 and title = t"), "x", 1, "t"));
		assertEquals("select * from ITEM where (BRAND='x' or COUNT='1') and TITLE='t'",
				sql(parse("(brand = x or count = 1) and title = t"), "x", 1, "t"));
		// A quoted value may contain '=' without being split.
		assertEquals("select * from ITEM where TITLE='a=b'", sql(parse("title = 'a=b'"), "a=b"));
		assertEquals("select * from ITEM where COUNT!='1'", sql(parse("count != 1"), 1));
		// A query built from the first item of a parsed query serializes that same condition.
		assertEquals("select * from ITEM where COUNT='1'", sql(new ClassQuery<Item>(Item.class, parse("count = 1").getItems()[0]), 1));
		try {
			parse("brand = x and nothing = 1");
			fail("an unknown field must not be dropped from the query");
		} catch (ParseException expected) {
		}
	}
}
