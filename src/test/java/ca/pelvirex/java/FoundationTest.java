/*
 * Checks the utility rules that the rest of the library builds on. These are a configuration
 * entry's value and realm mapping read from a system property, the order in which JDBC repository
 * classes are registered, table and column naming, and the round trip of arrays through
 * comma-separated text. Each test calls the library statically and compares the result with fixed
 * expected values.
 */
package ca.pelvirex.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.derby.JavaDBRepository;
import ca.pelvirex.repository.jdbc.firebird.FirebirdRepository;
import ca.pelvirex.repository.jdbc.mysql.MySQLRepository;
import ca.pelvirex.repository.jdbc.postgres.PostgresRepository;
import ca.pelvirex.repository.mapping.SQLUtil;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of the utility library that every job rests on.
 */
public class FoundationTest {

	@Test
	public void configurationValues() {
		StringConfigurationEntry entry = new StringConfigurationEntry("foundationTestUrl", "jdbc:derby:x", "");
		assertEquals("jdbc:derby:x", entry.getStringValue());
		// The system property overrides the built-in default. Its value splits on ';' into items,
		// an item "realm,value" belongs to that realm, and a bare item serves every other realm,
		// so "sales" gets jdbc:b and "other" falls back to jdbc:a.
		System.setProperty("foundationTestUrl", "jdbc:a;sales,jdbc:b");
		assertEquals(Arrays.asList("jdbc:a", "sales,jdbc:b"), entry.getStringValues());
		assertEquals("jdbc:b", entry.getMappedValue("sales"));
		assertEquals("jdbc:a", entry.getMappedValue("other"));
		// Once only the realm-tagged item is left there is no fallback, so an unknown realm yields
		// the given default or, without one, a ConfigurationException.
		System.setProperty("foundationTestUrl", "sales,jdbc:b");
		assertEquals("dflt", entry.getMappedValue("other", "dflt"));
		try {
			entry.getMappedValue("other");
			throw new AssertionError("an unknown realm with no default must fail");
		} catch (ConfigurationException expected) {
		}
	}

	@Test
	public void registrationOrder() {
		// The registrations are compared as an ordered list, so changing their order breaks this
		// check.
		assertEquals(Arrays.asList(JavaDBRepository.class, MySQLRepository.class, PostgresRepository.class, FirebirdRepository.class),
				ResourceValue.loadRegisteredClasses(JDBCRepository.class));
	}

	@Test
	public void naming() {
		// Table names are upper case with underscores between words, while upcasesToUnderscore
		// only inserts the underscores and keeps the original case.
		assertEquals("SAMPLE_OBJECT", SQLUtil.getTableName(test.ca.pelvirex.repository.SampleObject.class));
		assertEquals("Sample_Object", TextUtil.upcasesToUnderscore("SampleObject"));
	}

	@Test
	public void arraysRoundTrip() {
		// Numbers, including negatives, and strings with spaces survive arrayToString followed by
		// csvToArray; a null input gives an empty array one way and null the other.
		assertArrayEquals(new String[] { "1", "22", "-3" }, TextUtil.csvToArray(TextUtil.arrayToString(new int[] { 1, 22, -3 })));
		assertArrayEquals(new String[] { "a", "b c" }, TextUtil.csvToArray(TextUtil.arrayToString(new Object[] { "a", "b c" })));
		assertEquals(0, TextUtil.csvToArray(null).length);
		assertNull(TextUtil.arrayToString((int[]) null));
	}
}
