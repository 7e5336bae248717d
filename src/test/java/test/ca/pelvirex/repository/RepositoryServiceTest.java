/*
 * Stores one person through Repo in a new Derby database, then calls the service directly. It
 * checks SQL commands whose results are rendered as XML, a paged query, the list of stored
 * classes, a zip export, and the driver and repository lists.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.service.QueryResults;
import ca.pelvirex.repository.service.RepositoryServiceImpl;
import ca.pelvirex.xml.io.ClassTransformer;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * Job L8: the repository service's queries, export and lists.
 */
public class RepositoryServiceTest {

	private final RepositoryServiceImpl service = new RepositoryServiceImpl();

	/**
	 * Renders the service's result as XML text so the checks can look for item and message
	 * elements.
	 */
	private String query(String sql) throws Exception {
		return new ClassTransformer(service.execQuery(sql)).toString();
	}

	@Test
	public void queriesExportAndLists() throws Exception {
		System.setProperty("dbURL", "jdbc:derby:target/service-" + System.nanoTime());
		Repo.update(new Person("Ann", "Lee", "1 Road", "Town", "A1"));
		Repo.commitAndClose();

		assertTrue(query("show tables;").contains("<item>PERSON</item>"));
		assertTrue(query("show table PERSON").contains("<item>FIRST_NAME</item>"));
		// A lowercase table name and a trailing semicolon followed by a space give the same
		// listing.
		assertTrue(query("show table person; ").contains("<item>FIRST_NAME</item>"));
		assertTrue(query("insert into PERSON (FIRST_NAME) values ('Bo')").contains("<message>Added 1 items</message>"));
		// Two rows are affected: the person stored through Repo and the one inserted just above.
		assertTrue(query("update PERSON set HEIGHT_IN_C_MS=5").contains("<message>Affected 2 items</message>"));
		String rows = query("select FIRST_NAME, HEIGHT_IN_C_MS from PERSON order by FIRST_NAME");
		assertTrue(rows, rows.matches("(?s).*<item>Ann</item>\\s*<item>5</item>.*<item>Bo</item>\\s*<item>5</item>.*"));
		// Of the two rows sorted by first name, start position 1 with one row yields only the
		// second row, and the superset size stays 2.
		QueryResults page = service.execQueryAgain("select FIRST_NAME from PERSON order by FIRST_NAME", 1, 1);
		assertEquals(Arrays.asList(Arrays.asList("Bo")), page);
		assertEquals(1, page.getStartPos());
		assertEquals(2, page.getSuperSetSize());

		assertEquals(Arrays.asList(Person.class), service.getStoredClasses());
		File zip = service.exportAll();
		try (ZipFile entries = new ZipFile(zip)) {
			assertTrue(entries.getEntry(Person.class.getName() + ".xml") != null);
		} finally {
			// the service exports under html/ in the working directory
			IOUtil.deleteDir(new File("html"));
		}
		assertTrue(service.getKnownDatabaseDriversByName().containsKey("postgres"));
		assertEquals(5, service.getKnownRepositoryClasses().size());
	}
}
