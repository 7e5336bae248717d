/*
 * Published service for running SQL against the repository database with paged results, listing
 * stored classes, exporting data to files and describing the repository implementations that are
 * available. RepositoryClassInfo is a display record built from a repository class and its
 * annotations.
 */
package ca.pelvirex.repository.service;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.Display;
import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.service.Service;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

@Publish
public interface RepositoryService extends Service {
	QueryResults execQuery(String query) throws SQLException;
	QueryResults execQueryAgain(String query, int startingFrom, int spanning) throws SQLException;
	List<Class<?>> getStoredClasses();
	File exportAll() throws IOException, ObjectRepositoryException;
	List<String> importFrom(File xmlFile);
	File exportClasses(List<Class<?>> classes) throws IOException, ObjectRepositoryException;
	Map<String, String> getKnownDatabaseDriversByName();
	public List<RepositoryClassInfo> getKnownRepositoryClasses();

	public static class RepositoryClassInfo {
		public RepositoryClassInfo(Class<?> forClass) {
			if(forClass.isAnnotationPresent(Display.class)) {
				display = forClass.getAnnotation(Display.class).value();
			} else {
				display = forClass.getSimpleName();
				display = display.replaceAll("Repository", "");
			}
			if(forClass.isAnnotationPresent(Description.class))
				description = forClass.getAnnotation(Description.class).value();
			this.repoClass = forClass;
		}
		public String display;
		public String description;
		public Class<?> repoClass;		
	}
}
