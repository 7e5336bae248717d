package ca.pelvirex.sql.schema;

/**
 * Sort of a fake SchemaObject that specifies data about a database
 */
public class Database implements SchemaObject {
	public String name;
	/**
	 * Carries only a name, which is all DBDump passes to the dialect for database-level create
	 * statements.
	 */
	public Database(String name){
		this.name = name;
	}
}
