/*
 * Stores two people in a new Derby database and exports them as XML to a folder and to a zip. It
 * then empties the table and imports the zip back. Finally it writes a custom single-field export
 * through the default repository.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.io.xml.XMLExporter;
import ca.pelvirex.repository.io.xml.XMLImporter;
import ca.pelvirex.repository.mapping.JSQLQuery;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * Job L7: objects exported to a folder and to a zip, then imported into the emptied table.
 */
public class XmlExportImportTest {

	@Test
	public void exportThenImport() throws Exception {
		String dir = "target/xml-" + System.nanoTime();
		System.setProperty("dbURL", "jdbc:derby:" + dir + "/db");
		Repo.update(new Person("Ann", "Lee", "1 Road", "Town", "A1"));
		Repo.update(new Person("Bob", "Ray", "2 Road", "Town", "A2"));
		// Committed and closed before the exporter reads through the repository.
		Repo.commitAndClose();
		ObjectRepository repo = Repository.getRepository();

		File folder = new XMLExporter(repo, dir + "/out").addClass(Person.class).export();
		// The folder export holds exactly one file, named after the class with .xml.
		assertEquals(Arrays.asList(Person.class.getName() + ".xml"), Arrays.asList(folder.list()));
		File zip = new XMLExporter(repo, dir + "/out.zip").addClass(Person.class).export();
		assertTrue(zip.isFile());

		JSQLQuery.deleteObjects(Person.class);
		// After deleteObjects the count must be zero, so the import restores the rows rather than
		// duplicating them.
		assertEquals(0, JSQLQuery.getObjectCount(Person.class));
		XMLImporter importer = new XMLImporter(repo, zip.getPath());
		importer.addAllKnownClasses();
		// doImport returns the number of objects imported, here both people.
		assertEquals(2, importer.doImport());
		String people = JSQLQuery.getAllObjectsQuery(Person.class).getObjects().toString();
		assertTrue(people, people.contains("Ann Lee, 1 Road") && people.contains("Bob Ray, 2 Road"));

		// a custom export's file reaches the zip whole; no repository given means the default one
		XMLExporter names = new XMLExporter(null, dir + "/names.zip");
		names.createCustomExport("names.xml", Person.class, "firstName");
		try (ZipFile entries = new ZipFile(names.export())) {
			// Read with the platform default charset, which is enough for the plain names checked.
			String xml = new String(entries.getInputStream(entries.getEntry("names.xml")).readAllBytes());
			assertTrue(xml, xml.contains("Ann") && xml.contains("Bob"));
		}
	}
}
