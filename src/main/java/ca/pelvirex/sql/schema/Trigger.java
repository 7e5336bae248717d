/*
 * Turns a trigger listing, laid out as in the comment inside the list parser, into a Trigger bound
 * to a schema table. The list form finds the table and collects the body, then hands the header
 * line to the string form. The string form reads the name, sequence, timing, action and active
 * flag.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.repository.mapping.TableName;

import java.text.ParseException;
import java.util.List;

@TableName("schema_table_trigger")
public class Trigger implements SchemaObject {

	public static enum When {
		BEFORE,
		AFTER
	};

	public static enum Action {
		INSERT,
		DELETE,
		UPDATE
	};

	public String name;

	public int sequence;

	public When when = When.AFTER;

	public Action onAction = Action.INSERT;

	public boolean active = true;

	public String body;

	public Table table;

	public Trigger(String name, Table table) {
		this.name = name;
		this.table = table;
	}

	public static Trigger parse(Schema schema, List<String> def) throws ParseException {
		// 0 SET TERM: #;
		// 1 CREATE TRIGGER TABLE AFTER INSERT ON TABLE
		// 2 TRIGGER_15, Sequence: 0, Type: AFTER INSERT, Active
		// 3 AS
		// 4 BEGIN
		// 5 END#
		// 6 SET TERM; #
		String curr = def.get(1).trim();
		String tableName = curr.substring(curr.lastIndexOf(" "), curr.length() - 1).trim();
		Table table = schema.getTableByName(tableName);
		if (table == null) {
			throw new ParseException("No table defined: " + tableName + " within trigger: " + curr, 0);
		}
		Trigger trigger = parse(schema, table, def.get(2));
		trigger.body = "";
		for (int i = 4; i < def.size() - 1; i++) {
			String line = def.get(i).trim();
			if (line.length() > 0) {
				trigger.body = trigger.body + line + (i + 1 == def.size() - 1 ? "" : "\n");
			}
		}
		return trigger;
	}

	/**
	 * Expects comma-separated parts: "TRIGGER_15, Sequence: 0, Type: AFTER INSERT, Active" gives
	 * name TRIGGER_15, sequence 0, AFTER, INSERT and active. Any type not starting with BEFORE is
	 * AFTER, and any action other than INSERT or DELETE is UPDATE. Any last part other than
	 * exactly "Active" means inactive.
	 */
	public static Trigger parse(Schema schema, Table table, String def) {
		int pos = def.indexOf(",");
		Trigger trigger = new Trigger(def.substring(0, pos), table);
		def = def.substring(pos + 1).trim();
		pos = def.indexOf(",");
		trigger.sequence = Integer.parseInt(def.substring("Sequence: ".length(), pos).trim());
		def = def.substring(pos + 1).trim();
		pos = def.indexOf(",");
		String typeStr = def.substring("Type: ".length(), pos);
		if (typeStr.startsWith("BEFORE")) {
			trigger.when = When.BEFORE;
		} else {
			trigger.when = When.AFTER;
		}
		typeStr = typeStr.substring(typeStr.indexOf(" ")).trim();
		if (typeStr.startsWith("INSERT")) {
			trigger.onAction = Action.INSERT;
		} else if (typeStr.startsWith("DELETE")) {
			trigger.onAction = Action.DELETE;
		} else {
			trigger.onAction = Action.UPDATE;
		}
		def = def.substring(pos + 1).trim();
		trigger.active = def.equals("Active");
		return trigger;
	}
}
