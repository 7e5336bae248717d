/*
 * A named database exception with a message and a list of uses, each a name and a type. It is
 * parsed from a block of definition lines and rendered as CREATE or DROP EXCEPTION text.
 */
package ca.pelvirex.sql.schema;

import java.util.ArrayList;
import java.util.List;

public class SchemaException implements SchemaObject {
	public String name;
	public static class ExceptionUse {
		public String name, type;
		public ExceptionUse(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}
	public List<ExceptionUse> used = new ArrayList<ExceptionUse>();
	public String msg;


	public SchemaException(String name) {
		this.name = name;
	}

	public static SchemaException parse(Schema schema,
			List<String> def) {
		if(def.size()>2) {
			int count = 2;
			String curr = def.get(count);
			int pos = curr.indexOf(" ");
			SchemaException e = new SchemaException(curr.substring(0, pos));
			String use = curr.substring(pos+1).trim();

			while(use.length()>0) {
				pos = use.indexOf(",");
				e.used.add(new ExceptionUse(use.substring(0, pos), use.substring(pos+1)));
				count++;
				if(count>=def.size()) {
					break;
				}
				use = def.get(count);
				// we're done when another line is encountered
				if(use.charAt(2)!=' ') {
					e.msg = use.trim();
					break;
				}
			}
			return e;
		}
		return null;
	}
	/**
	 * A null msg is written as 'null'. Quotes in the message are doubled, as SQL text needs.
	 */
	public String getCreateStatement() {
		return "CREATE EXCEPTION "+name+" "+
						"'"+String.valueOf(msg).replace("'", "''")+"';";
	}
	public String getDeleteStatement() {
		return "DROP EXCEPTION "+name+";";
	}

}
