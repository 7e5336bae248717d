package ca.pelvirex.sql.schema;

import ca.pelvirex.repository.mapping.TypeStoreInfo;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Its up to the SQL dialect to parse names as they appear
 * @see ca.pelvirex.repository.jdbc.firebird.FirebirdDialect
 */
public interface SQLDialect {
	/**
	 * One object may need several statements. DBDump and FullDBLoader print the returned list with
	 * a single println.
	 */
	public List<String> getCreateStatements(SchemaObject object);
	
	/**
	 * Returns an ALTER tablename statement for the given object
	 * @param object
	 */
	public String getAlterStatement(SchemaObject object);
	
	/**
	 * @return for example, a DROP tablename statement
	 */
	public List<String> getDeleteStatements(SchemaObject object);

	/**
	 * Produces a SchemaObject of the requested type from a dialect-specific container. The dialect
	 * decides which containers it accepts.
	 */
	public SchemaObject parse(Class<?> objectType, Object container);
	
	/**
	 * Takes the same type and container as the two-argument form, plus a path of names.
	 */
	public SchemaObject parse(Class<?> objectType, Object container, String[] path);

	/**
	 * Writes all of the data for the given table to the given print stream
	 * @param table
	 * @param out
	 */
	public void writeTableData(Schema schema, Table table, PrintStream out, Connection conn) throws SQLException;


	/**
	 * Gets the type storage info for the given java type
	 * @param javaTypeClass
	 */
	public TypeStoreInfo getTypeStoreInfo(Class<?> javaTypeClass);
	
	/**
	 * Takes in a JDBC integer type and gives the external name of that type.
	 * Its dialect-specific.  So if you want Java types, you need to call: 
	 * <code>getTypeStoreInfo(Class<?> javaTypeclass)</code>
	 */
	public String getTypeName(int jdbcType);
	
	/**
	 * Parses a database type name into type storage info
	 * @param typeName
	 */
	public TypeStoreInfo parseTypeName(String typeName);

	/**
	 * Returns the default size for the given database type
	 * @param type
	 */
	public int getDefaultTypeSize(int type);
	
	/**
	 * Variant of the name lookup that also takes a size, for types whose declaration carries one.
	 */
	public String getTypeName(int typeDataType, int size);

	/**
	 * Changes the name of an object, returns the CREATE and the DELETE statements for that name change and any 
	 * other name changes necessitated (e.g. the table needed for a generator)
	 * Only supports some DatabaseObjects
	 * @param newName
	 */
	
	public List<String> getRenameStatements(SchemaObject object, String newName);

	/**
	 * Gets the type name for the given java type with a specified maximum length
	 * @param javaType
	 * @param length
	 */
	public String getTypeName(Class<?> javaType, int length);

	/**
	 * Gets the type name for the given java type
	 * @param javaType
	 */
	public String getTypeName(Class<?> javaType);

	/**
	 * Returns a dialect specific default value or null if the type doesn't 
	 * have a default
	 * @param type
	 */
	public String getDefaultValue(int type);
}
