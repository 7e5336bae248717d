/*
 * A named table with an ordered column list, extra text, a version and a last-modified value.
 * Every addColumn overload builds a TableColumn and passes it through one duplicate check, which
 * appends the column and links it back to this table. The column list is public and is also
 * returned live by getColumns.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.mapping.SQLUtil;
import ca.pelvirex.repository.mapping.TableName;
import ca.pelvirex.repository.mapping.TypeStoreInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@TableName("schema_table")
public class Table implements SchemaObject {
	private final static Logger log = Logger.getLogger(Table.class);

	public String name;

	public String extra;

	public List<TableColumn> columns;

	public long version;

	public long lastModified;

	/**
	 * A name containing "$" throws RuntimeException, and a null name throws NullPointerException
	 * after the fields are set.
	 */
	public Table(String tableName) {
		this.columns = new ArrayList<>();
		this.name = tableName;
		if(name.contains("$")) {
			throw new RuntimeException("Invalid table name: "+tableName);
		}
	}


	/**
	 * Case-insensitive; returns the first match or null.
	 */
	public TableColumn getColumnByName(String name) {
		for (TableColumn curr : columns) {
			if (curr.name.toUpperCase().equals(name.toUpperCase())) {
				return curr;
			}
		}
		return null;
	}

	public List<TableColumn> getColumns() {
		return columns;
	}
	public TableColumn addColumn(String cname, int type) {
		return _addColumn(new TableColumn(cname, type));
	}


	/**
	 * This duplicate check is case-sensitive, unlike getColumnByName, so "Id" and "ID" can both be
	 * added, yet a lookup finds only the first of them.
	 */
	private TableColumn _addColumn(TableColumn tableColumn) {
		for(TableColumn curr : columns) {
			if(curr.name.equals(tableColumn.name)) {
				throw new ObjectRepositoryError("Already added column: "+tableColumn.name);
			}
		}
		columns.add(tableColumn);
		tableColumn.setTable(this);
		return tableColumn;
	}
	public TableColumn addColumn(Field forField) {
		return _addColumn(new TableColumn(forField));
	}
	public TableColumn addColumn(String cname, Class<?> toStore) {
		// The SQL type and size both come from SQLUtil's mapping of the Java class.
		TypeStoreInfo info = SQLUtil.getTypeStoreInfo(toStore);
		TableColumn tc = new TableColumn(cname, info.type);
		tc.size = info.size;
		return _addColumn(tc);
	}
	public TableColumn addColumn(Field field, Class<?> type) {
		return _addColumn(new TableColumn(field, type));
	}
	@Override
	public String toString() {
		String cols = "";
		if(columns.size() > 0) {
			cols += "(";
			for (int i = 0; i < columns.size(); i++) {
				TableColumn curr = columns.get(i);
				cols += curr;
				if (i < columns.size() - 1) {
					cols += ", ";
				}
			}
			cols += ")";
		}
		return "TABLE " + name + " " + cols;
	}

}
