/*
 * Named generator schema object whose current value is held as an int.
 */
package ca.pelvirex.sql.schema;

public class Generator implements SchemaObject {
	public int currentValue;
	public String name;
	public Generator(String name){
		this.name = name;
	}
}
