package ca.pelvirex.sql.schema;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

/**
 * Knows how to load a database schema and write it back out into a file
 * Note this is an "old style" API.
 */
public interface OldSchemaLoader {
	/**
	 * Loads all of the information about a database into a Schema object
	 */
	public Schema load() throws SQLException, IOException;
	
	/**
	 * Writes table rows. DBDump uses write, not this method, for its schema section.
	 */
	public void writeData(Schema schema, PrintStream out) throws SQLException, IOException;
	
	public void write(Schema schema, PrintStream out) throws SQLException, IOException;
	
	/**
	 * Gets the SQL dialect in use
	 */
	public SQLDialect getDialect();
}
