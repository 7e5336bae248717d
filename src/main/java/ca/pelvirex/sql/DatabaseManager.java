package ca.pelvirex.sql;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Runs queries against one database and can rebuild it. create() discards whatever the database
 * held.
 */
public interface DatabaseManager {
	/**
	 * Executes the given query returning any rows if there is a result set
	 * @param query
	 */
	public List<String> exec(String query) throws IOException, InterruptedException;
	
	/**
	 * Executes the queries in the given file returning any rows if there is a result set
	 * @param query
	 */
	public List<String> exec(File query) throws IOException, InterruptedException;
	
	/**
	 * Deletes the old database and creates it fresh in its place.
	 */
	public void create() throws IOException, InterruptedException;
}
