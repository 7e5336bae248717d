/*
 * Adapts JDBCDialect for PostgreSQL. create keeps the parent's statements and adds a sequence plus
 * a column default for each identity column. getFieldDef renders an aligned column line with
 * default, not-null, constraint and UNIQUE parts. getTypeName maps BLOB to bytea and leaves every
 * other type to the parent.
 */
package ca.pelvirex.repository.jdbc.postgres;

import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.sql.schema.jdbc.JDBCDialect;

import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PostgresDialect extends JDBCDialect {
	private static final Logger log = Logger.getLogger(PostgresDialect.class);

	/**
	 * The extra statements follow the parent's CREATE TABLE, so the table exists before the ALTER.
	 * For table asset with identity id, it adds "CREATE SEQUENCE asset_id_seq" and then sets id's
	 * default to NEXTVAL('asset_id_seq'). The sequence name depends only on the table name.
	 */
	protected List<String> create(Table table) {
		List<String> stmts = super.create(table);
		for (Iterator<TableColumn> i = table.columns.iterator(); i.hasNext();) {
			TableColumn curr = i.next();
			if (curr.isIdentity()) {
				stmts.add("CREATE SEQUENCE " + table.name + "_id_seq");
				stmts.add("ALTER TABLE " + table.name + " ALTER COLUMN " + curr.name + " SET DEFAULT NEXTVAL('" + table.name + "_id_seq')");
			}
		}
		return stmts;
	}

	protected String getFieldDef(TableColumn field) {

		Table t = field.table;
		if(t == null){
			throw new RuntimeException("Expected table for column: " + field);	
		}
		// The width passed to TextUtil.pad is 20, or the name length plus one for names over 20
		// characters. A 25-character name therefore gets width 26, which keeps at least one extra
		// position before the type.
		String def = TextUtil.pad(field.name,field.name.length() > 20 ? (field.name.length() + 1) : 20);
		// we want to line up the properties of the fields
		// if there's properties, but the type is long, we still want to put
		// the properties on the column line...

		String typeStr = getTypeName(field.type,field.size);
		String stmt = def + " " + typeStr;

		// A default value takes the place of "not null", even for a column that cannot be null.
		// VARCHAR defaults are wrapped in single quotes, while other defaults are inserted as
		// written.
		if (field.defaultVal != null) {
			stmt += " default ";
			if (Types.VARCHAR == field.type) {
				stmt += "'" + field.defaultVal + "'";
			} else {
				stmt += field.defaultVal;
			}
		} else if (!field.canBeNull()) {
			stmt += " not null";
		}
		if (field.constraint != null) {
			stmt += " constraint " + field.constraint;
		}
		// Identity columns are marked UNIQUE here, because this dialect emits no PRIMARY KEY
		// clause of its own.
		if (field.isIdentity()) {
			stmt += " UNIQUE";
		}

		return stmt;    
	}

	public String getTypeName(int sqlType,int len) {
		if(sqlType == Types.BLOB){
			return "bytea";
		}
		return super.getTypeName(sqlType,len);
	}


}
