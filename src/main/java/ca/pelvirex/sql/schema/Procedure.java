/*
 * Stored procedure schema object with a name, body text and lists of input and output parameters,
 * each a Parameter with a name, type, length and extra text.
 */
package ca.pelvirex.sql.schema;

import java.util.ArrayList;
import java.util.List;

public class Procedure implements SchemaObject {
	public static class Parameter{
		public String name;
		public int length = 0;
		public String type;
		public String other;
		public Parameter(String name){
			this.name = name;
		}
	}
	public String name;
	public List<Parameter> inputParams = new ArrayList<Parameter>();
	public List<Parameter> outputParams = new ArrayList<Parameter>();
	public String body;
	public Procedure(String name){
		this.name = name;
	}
}
