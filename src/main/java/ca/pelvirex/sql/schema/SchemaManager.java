/*
 * Declares operations to load a whole schema or single objects by kind and name, reload, apply or
 * delete objects, and check whether an object exists, with or without a given Connection. It also
 * writes a schema to a stream, migrates to a target schema, reports known classes and their schema
 * info, and gives access to its SQLDialect.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.repository.jdbc.ClassSchemaInfo;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface SchemaManager {
	public SchemaObject load(Class<?> ofType, String name) throws InvalidClassException, IOException ;
	public List<?> load(Class<?> ofType) throws InvalidClassException, IOException ;
	public Schema load() throws SQLException, IOException ;
	public Schema reload() throws SQLException, IOException ;
	public void apply(SchemaObject obj) throws InvalidClassException, IOException ;
	public void apply(Schema schema);
	public SQLDialect getDialect();
	public Schema createFor(Class<?> forClass);
	public void write(Schema schema, PrintStream out);
	public boolean exists(SchemaObject obj, Connection conn);
	public boolean exists(SchemaObject obj);
	public void delete(SchemaObject obj) throws InvalidClassException, IOException;
	public void migrateSchema(Schema schema) throws IOException, SQLException;
	public List<Class<?>> getKnownClasses();
	public List<String> getKnownClassNames();
	public ClassSchemaInfo getKnownSchema(Class<?> type);
	public boolean hasChanged(Class<?> type);
}
