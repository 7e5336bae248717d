/*
 * Base SQL dialect that turns schema objects into lists of SQL statement strings. It checks the
 * object's runtime class and hands it to a per-kind create, delete, rename or alter method; most
 * of these are abstract for subclasses, and some throw when a kind isn't supported. Two maps,
 * filled in the constructor, translate between java.sql.Types codes and type names in both
 * directions, and type-name formatting and parsing are built on them. Java classes are mapped to a
 * SQL type and a default length. Definition lines are parsed into schema objects through abstract
 * per-kind parsers, and a table's rows can be written out as an insert script.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.java.throwable.NotSupportedError;
import ca.pelvirex.repository.mapping.TypeStoreInfo;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class SQLDialectImpl implements SQLDialect {
	private final static Logger log = Logger.getLogger(SQLDialectImpl.class);

	protected static final int MAX_VARCHAR = 32672;


	/**
	 * Kept in step with typeByTypeName by addTypeNameMapping; a code with no entry yields null
	 * from every getTypeName variant.
	 */
	protected Map<Integer, String> typeNameByType = new HashMap<Integer, String>();
	/**
	 * Keys are upper-case names and lookups are exact, so parseTypeName upper-cases a name only
	 * after splitting off a size.
	 */
	protected Map<String, Integer> typeByTypeName = new HashMap<String, Integer>();
	/**
	 * Fills both directions at once, so a name read back resolves to the same code it was written
	 * from.
	 */
	private void addTypeNameMapping(int type, String name) {
		typeNameByType.put(type, name);
		typeByTypeName.put(name, type);
	}
	@Override
	public String getTypeName(int type) {
		return typeNameByType.get(type);
	}
	/**
	 * Registers each listed Types constant under its own constant name, for example Types.VARCHAR
	 * as "VARCHAR".
	 */
	public SQLDialectImpl() {
		addTypeNameMapping(Types.ARRAY, "ARRAY");
		addTypeNameMapping(Types.BIGINT, "BIGINT");
		addTypeNameMapping(Types.BINARY, "BINARY");
		addTypeNameMapping(Types.BIT, "BIT");
		addTypeNameMapping(Types.BLOB, "BLOB");
		addTypeNameMapping(Types.BOOLEAN, "BOOLEAN");
		addTypeNameMapping(Types.CHAR, "CHAR");
		addTypeNameMapping(Types.CLOB, "CLOB");
		addTypeNameMapping(Types.DATALINK, "DATALINK");
		addTypeNameMapping(Types.DATE, "DATE");
		addTypeNameMapping(Types.DECIMAL, "DECIMAL");
		addTypeNameMapping(Types.DISTINCT, "DISTINCT");
		addTypeNameMapping(Types.DOUBLE, "DOUBLE");
		addTypeNameMapping(Types.FLOAT, "FLOAT");
		addTypeNameMapping(Types.INTEGER, "INTEGER");
		addTypeNameMapping(Types.JAVA_OBJECT, "JAVA_OBJECT");
		addTypeNameMapping(Types.LONGNVARCHAR, "LONGNVARCHAR");
		addTypeNameMapping(Types.LONGVARBINARY, "LONGVARBINARY");
		addTypeNameMapping(Types.LONGVARCHAR, "LONGVARCHAR");
		addTypeNameMapping(Types.NCHAR, "NCHAR");
		addTypeNameMapping(Types.NCLOB, "NCLOB");
		addTypeNameMapping(Types.NULL, "NULL");
		addTypeNameMapping(Types.NUMERIC, "NUMERIC");
		addTypeNameMapping(Types.NVARCHAR, "NVARCHAR");
		addTypeNameMapping(Types.OTHER, "OTHER");
		addTypeNameMapping(Types.REAL, "REAL");
		addTypeNameMapping(Types.REF, "REF");
		addTypeNameMapping(Types.ROWID, "ROWID");
		addTypeNameMapping(Types.SMALLINT, "SMALLINT");
		addTypeNameMapping(Types.SQLXML, "SQLXML");
		addTypeNameMapping(Types.STRUCT, "STRUCT");
		addTypeNameMapping(Types.TIME, "TIME");
		addTypeNameMapping(Types.TIMESTAMP, "TIMESTAMP");
		addTypeNameMapping(Types.TINYINT, "TINYINT");
		addTypeNameMapping(Types.VARBINARY, "VARBINARY");
		addTypeNameMapping(Types.VARCHAR, "VARCHAR");
	}

	/**
	 * The first matching instanceof branch wins. A null obj matches no branch and fails with
	 * NullPointerException when building the error message.
	 */
	@Override
	public List<String> getCreateStatements(SchemaObject obj) {
		if(obj instanceof TableColumn) {
			return create((TableColumn)obj);
		} else if(obj instanceof Generator) {
			return create((Generator)obj);
		} else if(obj instanceof Index) {
			return create((Index)obj);
		} else if(obj instanceof Procedure) {
			return create((Procedure)obj);
		} else if(obj instanceof Table) {
			return create((Table)obj);
		} else if(obj instanceof Trigger) {
			return create((Trigger)obj);
		} else if(obj instanceof Database) {
			return create((Database)obj);
		} else { throw new NotSupportedError("Could not find schema generator for class:"+obj.getClass().getName());  }
	}

	protected abstract List<String> create(Database obj);

	/**
	 * There is no Database branch, so deleting a Database throws NotSupportedError.
	 */
	@Override
	public List<String> getDeleteStatements(SchemaObject obj) {
		if(obj instanceof Generator) {
			return delete((Generator)obj);
		} else if(obj instanceof Index) {
			return delete((Index)obj);
		} else if(obj instanceof Procedure) {
			return delete((Procedure)obj);
		} else if(obj instanceof Table) {
			return delete((Table)obj);
		} else if(obj instanceof Trigger) {
			return delete((Trigger)obj);
		} else if(obj instanceof TableColumn) {
			return delete((TableColumn)obj);
		} else { throw new NotSupportedError("Could not find schema deletor for class:"+obj.getClass().getName());  }
	}

	// generators
	protected abstract List<String> create(Generator obj);
	protected abstract List<String> delete(Generator obj);

	/**
	 * Only Index, Table and TableColumn can be renamed; the default methods below throw unless a
	 * subclass overrides them.
	 */
	@Override
	public List<String> getRenameStatements(SchemaObject obj, String newName) {
		if(obj instanceof Index) {
			return rename((Index)obj, newName);
		} else if(obj instanceof Table) {
			return rename((Table)obj, newName);
		} else if(obj instanceof TableColumn) {
			return rename((TableColumn)obj, newName);
		} else { throw new NotSupportedError("Could not find schema renamer for class:"+obj.getClass().getName());  }
	}

	protected List<String> rename(Index obj, String newName) {
		throw new NotSupportedError("Could not find schema renamer for class:"+obj.getClass().getName());
	}
	protected List<String> rename(Table obj, String newName) {
		throw new NotSupportedError("Could not find schema renamer for class:"+obj.getClass().getName());
	}
	protected List<String> rename(TableColumn obj, String newName) {
		throw new NotSupportedError("Could not find schema renamer for class:"+obj.getClass().getName());
	}


	// index
	protected abstract List<String> create(Index obj);
	protected abstract List<String> delete(Index obj);

	/**
	 * Unlike the other dispatchers, this returns one statement string rather than a list.
	 */
	@Override
	public String getAlterStatement(SchemaObject obj) {
		if(obj instanceof Procedure) {
			return alter((Procedure)obj);
		} else if(obj instanceof TableColumn) {
			return alter((TableColumn)obj);
		} else { throw new NotSupportedError("Could not find alter for class:"+obj.getClass().getName());  }
	}
	// procedures
	protected List<String> create(Procedure obj) {
		// Procedures and triggers are optional. These defaults throw a plain RuntimeException, not
		// NotSupportedError, so a dialect that supports them must override each one it needs.
		throw new RuntimeException("Procedures not supported by: "+this.getClass().getName());
	}
	protected List<String> delete(Procedure obj) {
		throw new RuntimeException("Procedures not supported by: "+this.getClass().getName());
	}
	protected String alter(Procedure obj) {
		throw new RuntimeException("Procedures not supported by: "+this.getClass().getName());
	}
	// tables
	protected abstract List<String> create(Table table);
	protected abstract List<String> delete(Table table);

	// columns
	protected abstract List<String> create(TableColumn column);
	protected abstract List<String> delete(TableColumn column);
	protected abstract String alter(TableColumn column);

	// triggers
	protected List<String> create(Trigger obj) {
		throw new RuntimeException("Triggers not supported by: "+this.getClass().getName());
	}
	protected List<String> delete(Trigger obj) {
		throw new RuntimeException("Triggers not supported by: "+this.getClass().getName());
	}

	// parsing
	public SchemaObject parse(Class<?> ofType, List<String> def) {
		// Passes null params; each parser below must accept a null params array.
		return parse(ofType, def, null);
	}
	@Override
	public SchemaObject parse(Class<?> ofType, Object src) {
		return parse(ofType, src, null);
	}
	@Override
	public SchemaObject parse(Class<?> ofType, Object src, String[] params) {
		// The source is a List of definition lines, or one line as a String; anything else fails
		// here with ClassCastException.
		List<String> def = src instanceof String ? Collections.singletonList((String) src) : (List<String>) src;

		// Matches the exact class through equals, so passing a subclass of Table as ofType does
		// not match and throws NotSupportedError.
		if (ofType.equals(Generator.class)) {
			return parseGenerator(def, params);
		} else if (ofType.equals(Procedure.class)) {
			return parseProcedure(def, params);
		} else if (ofType.equals(Index.class)) {
			return parseIndex(def, params);
		} else if (ofType.equals(Table.class)) {
			return parseTable(def, params);
		} else if (ofType.equals(Trigger.class)) {
			return parseTrigger(def, params);
		} else { throw new NotSupportedError("Could not find schema parser for class:"+ofType.getName());  }
	}
	protected abstract Procedure parseProcedure(List<String> def, String[] params);
	protected abstract Index parseIndex(List<String> def, String[] params);
	protected abstract Table parseTable(List<String> def, String[] params);
	protected abstract Trigger parseTrigger(List<String> def, String[] params);
	protected abstract Generator parseGenerator(List<String> def, String[] params);
	// data
	@SuppressWarnings("unchecked")
	@Override
	public void writeTableData(Schema schema, Table table, PrintStream out, Connection conn) throws SQLException {
		// Rows are read by column name, so every column listed in table.getColumns() must exist in
		// the select * result.
		PreparedStatement stmt = conn.prepareStatement("select * from " + table.name);
		try {
			ResultSet rs = stmt.executeQuery();
			// The column list is built once, comma-separated, and reused in every insert line.
			String csvFields = "";
			for (Iterator<TableColumn> f = table.getColumns().iterator(); f.hasNext();) {
				csvFields += f.next().name;
				if (f.hasNext())
					csvFields += ",";
			}
			// Holds the last INTEGER value read from a column named exactly "ID" (a case-sensitive
			// match). It keeps its value from row to row and stays -1 if the table has no such
			// column.
			int id = -1;
			boolean dumpedGeneratorPos = false;
			while (rs.next()) {
				String csvValues = "";
				for (Iterator<TableColumn> f = table.getColumns().iterator(); f.hasNext();) {
					TableColumn field = f.next();
					// INTEGER columns are written unquoted. JDBC getInt returns 0 for SQL NULL, so
					// a NULL here is written as 0.
					if (field.type == Types.INTEGER) {
						int val = rs.getInt(field.name);
						csvValues += val;
						if (field.name.equals("ID"))
							id = val;
					} else {
						String val = rs.getString(field.name);
						// The text "null" is treated the same as SQL NULL and written as the bare
						// null keyword.
						if ("null".equals(val))
							val = null;
						if (val == null)
							csvValues += val;
						else {
							// Quotes are doubled so the literal parses, for example O'Brien
							// becomes 'O''Brien'.
							val = val.replace("'", "''");
							csvValues += "'" + val + "'";
						}
					}
					if (f.hasNext())
						csvValues += ",";
				}
				// Runs at most once, before the first row whose ID is above 1. For example, a
				// first ID of 5 prints "SET GENERATOR T_GEN TO 4;" before that row's insert. T_GEN
				// is preferred over GEN_T, and if neither exists nothing is printed but the flag
				// is still set.
				if (!dumpedGeneratorPos && id > 1) {
					if (schema.hasGenerator(table.name+"_GEN"))
						out.println("SET GENERATOR " + table.name + "_GEN TO " + (id - 1) + ";");
					else if (schema.hasGenerator("GEN_"+table.name))
						out.println("SET GENERATOR GEN_" + table.name + " TO " + (id - 1) + ";");
					dumpedGeneratorPos = true;
				} else if (id == 1) {
					dumpedGeneratorPos = true; // don't reset seq pos back to 1
				}
				out.println("insert into " + table.name + " (" + csvFields + ") values (" + csvValues + ");");
			}
		} finally {
			// Closing the statement closes its result set too.
			stmt.close();
		}
	}
	/**
	 * Wraps the line in a modifiable list and goes through the List overload, so params end up
	 * null.
	 */
	public SchemaObject parse(Class<?> type, String curr) {
		List<String> lines = new ArrayList<>();
		lines.add(curr);
		return parse(type, lines);
	}
	@Override
	public String getTypeName(Class<?> toStoreClass) {
		// No length is appended here, even for classes that getTypeStoreInfo gives a length.
		int type = getTypeStoreInfo(toStoreClass).type;
		return typeNameByType.get(type);
	}
	@Override
	public String getTypeName(Class<?> toStoreClass, int len) {
		// A positive len replaces the size from getTypeStoreInfo; for example String.class with
		// 100 yields "VARCHAR(100)".
		TypeStoreInfo info = getTypeStoreInfo(toStoreClass);
		if(len>0) {
			info.size = len;
		}
		return getTypeName(info.type, info.size);
	}
	@Override
	public TypeStoreInfo getTypeStoreInfo(Class<?> toStoreClass) {
		// The outer branches catch Integer and Long (boxed and primitive) first. Any class not
		// listed, including null, falls through to INTEGER.
		int type = Types.INTEGER;
		int len = 0;
		if (!Integer.class.equals(toStoreClass) && !int.class.equals(toStoreClass)) {
			if (!Long.class.equals(toStoreClass)  && !long.class.equals(toStoreClass)) {
				if (String.class.equals(toStoreClass)) {
					type = Types.VARCHAR;
				} else if (byte[].class.equals(toStoreClass) || InputStream.class.equals(toStoreClass)
						 || Reader.class.equals(toStoreClass)) {
					type = Types.BLOB;
				} else if (Class.class.equals(toStoreClass)) {
					type = Types.VARCHAR;
					len = 256;
				} else if (URL.class.equals(toStoreClass)) {
					type = Types.VARCHAR;
					len = 512;
				} else if (File.class.equals(toStoreClass)) {
					type = Types.VARCHAR;
					len = 512;
				} else if (toStoreClass != null && toStoreClass.isArray()) {
					type = Types.VARCHAR;
					len = 512;
				} else if (long.class.equals(toStoreClass) || Long.class.equals(toStoreClass)) {
					type = Types.BIGINT;
				} else if (Double.class.equals(toStoreClass) || double.class.equals(toStoreClass)) {
					type = Types.FLOAT;
				} else if (Boolean.class.equals(toStoreClass)) {
					// Boxed and primitive boolean are both stored as SMALLINT.
					type = Types.SMALLINT;
				} else if (boolean.class.equals(toStoreClass)) {
					type = Types.SMALLINT;
				} else if (Date.class.equals(toStoreClass)) {
					type = Types.TIMESTAMP;
				} else {
					type = Types.INTEGER;
				}
			} else {
				type = Types.BIGINT;
			}
		} else {
			type = Types.INTEGER;
		}

		return new TypeStoreInfo(type, len);
	}

	@Override
	public String getTypeName(int type, int len) {
		// A positive len is appended in parentheses, for example VARCHAR and 256 give
		// "VARCHAR(256)"; zero or a negative value adds nothing.
		String name = typeNameByType.get(type);
		if(len>0) {
			name += "("+len+")";
		}
		return name;
	}


	/**
	 * Returns a modifiable list, unlike Collections.singletonList.
	 */
	protected List<String> singleList(String string) {
		List<String> strs = new ArrayList<String>();
		strs.add(string);
		return strs;
	}
	@Override
	public TypeStoreInfo parseTypeName(String type) {
		// An exact match keeps NO_SIZE. Otherwise the text must be NAME(n): "varchar(40)" gives
		// VARCHAR with size 40. A bare unknown name throws, and "DECIMAL(10,2)" fails in parseInt.
		int resolvedType = typeByTypeName.containsKey(type) ? typeByTypeName.get(type) : Types.NULL;
		int size = TableColumn.NO_SIZE;
		if(!typeByTypeName.containsKey(type)) {
			if(type.contains("(")) {
				int idx = type.indexOf("(");
				size = Integer.parseInt(type.substring(idx + 1, type.length()-1));
				String typeName = type.substring(0, idx).toUpperCase();
				if(!typeByTypeName.containsKey(typeName)) {
					throw new RuntimeException("Could not resolve sql data type: "+typeName+" to java type.");
				} else {
					resolvedType = typeByTypeName.get(typeName);
				}
			} else {
				throw new RuntimeException("Could not resolve sql data type: "+type+" to java type.");
			}
		}
		return new TypeStoreInfo(resolvedType, size);
	}
	@Override
	public int getDefaultTypeSize(int type) {
		// Every type gets NO_SIZE at this level.
		return TableColumn.NO_SIZE;
	}
	@Override
	public String getDefaultValue(int type) {
		// The listed numeric codes get "-1". Every other code, including FLOAT, DOUBLE and
		// NUMERIC, gets the empty SQL string literal.
		String defaultValue;
		if(type == Types.INTEGER || type == Types.BIGINT
				 || type == Types.DECIMAL || type == Types.REAL
				 || type == Types.TINYINT || type == Types.SMALLINT) {
			defaultValue = "-1";
		} else {
			defaultValue = "''";
		}
		return defaultValue;
	}
}
