/*
 * Connects the Java object mapping to JDBC in three ways: it looks up driver classes by short
 * database type names, builds table and column names from classes and field names, and converts
 * values between Java types and statement parameters or result columns. Table and column names
 * pass through substituteIfReserved, which swaps listed SQL keywords for other identifiers.
 * getTypeStoreInfo picks the column type for a Java class, and setStatementField and
 * getResultSetField store values in matching forms: booleans as 1/0, dates as timestamps, classes
 * and URLs as strings. All shared state is static maps filled in static initializers when the
 * class loads.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SQLUtil {
	public static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	public static final String DRIVER_POSTGRES = "org.postgresql.Driver";
	public static final String DRIVER_FIREBIRD = "org.firebirdsql.jdbc.FBDriver";
	public static final String DRIVER_DERBY = "org.apache.derby.jdbc.EmbeddedDriver";
	/**
	 * Keys are case-sensitive lowercase type names, and "derby" and "javadb" give the same driver;
	 * entries put here by callers are seen by every lookup below.
	 */
	public static Map<String, String> driverNameByType = new HashMap<String, String>();

	static {
		driverNameByType.put("mysql", DRIVER_MYSQL);
		driverNameByType.put("postgres", DRIVER_POSTGRES);
		driverNameByType.put("firebird", DRIVER_FIREBIRD);
		driverNameByType.put("derby", DRIVER_DERBY);
		driverNameByType.put("javadb", DRIVER_DERBY);
	}
	private static Logger log = Logger.getLogger(SQLUtil.class);
	private static Map<String, String> RESERVED_WORDS;

	public static List<String> getDBTypes() {
		return new ArrayList<String>(driverNameByType.keySet());
	}

	public static String getDBDriverNameForType(String type) {
		// A type that is not a key gets a RuntimeException whose message lists every registered
		// type with its driver class.
		final String driver = driverNameByType.get(type);
		if (driver == null) {
			String msg = "Available drivers by type:\n";
			for (String curr : driverNameByType.keySet())
				msg += "\t" + curr + ": " + driverNameByType.get(curr) + "\n";
			throw new RuntimeException("Unknown database type: " + type + ".\n"
					+ msg);
		}
		return driver;
	}

	public static void loadDriver(String type) {
		final String driverClassName = getDBDriverNameForType(type);
		loadDriverClass(driverClassName);
	}

	public static void loadDriverClass(String className) {
		try {
			// Loading the class runs its static initializer, which is where a JDBC driver
			// registers itself with DriverManager; a missing class becomes an unchecked exception.
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Error loading driver", e);
		}
	}

	@Deprecated
	public static String getJoinTableName(Class<?> class1, Class<?> class2) {
		String tn1 = getTableName(class1);
		String tn2 = getTableName(class2);
		String name;
		// The two names are sorted so that either argument order gives the same name, e.g. ORDER
		// and ITEM both give ITEM_ORDER, which is then cut to at most 20 characters.
		if (tn1.compareTo(tn2) < 0)
			name = tn1 + "_" + tn2;
		else
			name = tn2 + "_" + tn1;
		if (name.length() > 20)
			name = name.substring(0, 20);
		return name;
	}

	public static List<String> getTableNames(Connection conn)
			throws SQLException {
		List<String> names = new ArrayList<String>();
		// All four arguments are null, so no catalog, schema, name or table-type filter applies
		// and every table the metadata reports is returned.
		ResultSet rs = conn.getMetaData().getTables(null, null, null, null);
		try {
			while (rs.next()) {
				String tn = rs.getString("TABLE_NAME");
				names.add(tn);
			}
		} finally {
			rs.close();
		}
		return names;
	}

	public static String getTableName(Class<?> forClass) {
		return getTableName(forClass, true);
	}

	public static String getTableName(Class<?> forClass,
			boolean substituteReserved) {
		if (forClass == null) {
			// A null class is logged with a new exception to record the calling stack, and null is
			// returned instead of throwing.
			log.error("Given class is null", new RuntimeException());
			return null;
		}
		// An annotated name is returned exactly as written, without the IMPL stripping or
		// reserved-word substitution below.
		if (forClass.isAnnotationPresent(TableName.class))
			return forClass.getAnnotation(TableName.class).value();
		String className = forClass.getName();
		if(className.contains("$")){
			// Keeps the text after the first '$', which also drops the package of a nested class,
			// so Outer$Inner and a.b.Outer$Inner both give Inner.
			int pos = className.indexOf("$");
			className = className.substring(pos + 1);
		}
		String up = className.toUpperCase();
		// The suffix test is case-insensitive, so FooImpl and FooIMPL both become Foo.
		if(up.endsWith("IMPL")){
			className = className.substring(0, up.length() - 4);
			up = up.substring(0, up.length() - 4);
		}
		int pos = className.lastIndexOf(".");
		if (pos > -1)
			className = className.substring(pos + 1);
		String name = TextUtil.upcasesToUnderscore(className).toUpperCase();
		if (substituteReserved)
			name = substituteIfReserved(name);
		return name;
	}

	public static String substituteIfReserved(String name) {
		// Lookup is exact and case-sensitive against upper-case keys, so only fully upper-cased
		// names are replaced, e.g. USER becomes USERS; other names pass through unchanged.
		if (RESERVED_WORDS.containsKey(name))
			name = RESERVED_WORDS.get(name);
		return name;
	}

	static {
		// Static initializers run in text order when the class loads, so this map is filled before
		// any static method can call substituteIfReserved.
		RESERVED_WORDS = new HashMap<String, String>();
		RESERVED_WORDS.put("USER", "USERS");
		RESERVED_WORDS.put("CALL", "CALL_");
		RESERVED_WORDS.put("KEY", "ID");
		RESERVED_WORDS.put("VALUE", "FIELD_VALUE");
		RESERVED_WORDS.put("START", "START_AT");
		RESERVED_WORDS.put("END", "END_AT");
		RESERVED_WORDS.put("DATE", "DATE_");
		RESERVED_WORDS.put("GROUP", "GROUPS");
		RESERVED_WORDS.put("INPUT", "INPUT_");
		RESERVED_WORDS.put("AT", "AT_");
		RESERVED_WORDS.put("MINUTE", "MINUTE_");
		RESERVED_WORDS.put("HOUR", "HOUR_");
		RESERVED_WORDS.put("YEAR", "YEAR_");
		RESERVED_WORDS.put("MONTH", "MONTH_");
		RESERVED_WORDS.put("DESC", "DESCRIPTION");
		RESERVED_WORDS.put("LENGTH", "LEN");
		RESERVED_WORDS.put("WHERE", "WHERE_");
		RESERVED_WORDS.put("WHEN", "WHEN_");
		RESERVED_WORDS.put("FILE", "FILE_");
		RESERVED_WORDS.put("POSITION", "POS_");
		RESERVED_WORDS.put("PASSWORD", "PASSWD");
		RESERVED_WORDS.put("LEVEL", "LVL");
		RESERVED_WORDS.put("ACTIVE", "ACTIVE_");
		RESERVED_WORDS.put("TO", "TO_");
		RESERVED_WORDS.put("RECURSIVE", "RECURSIVE_");
		RESERVED_WORDS.put("XML", "XML_");
	}

	public static String getColumnName(String fieldName) {
		String name = TextUtil.upcasesToUnderscore(fieldName).toUpperCase();
		name = substituteIfReserved(name);
		// The _IMPL suffix is removed after substitution, so a name that becomes a reserved word
		// only once the suffix is stripped is not replaced.
		if(name.toUpperCase().endsWith("_IMPL"))
			name = name.substring(0, name.length() - 5);
		return name;
	}

	public static String getJoinColumnName(String fieldName) {
		return getColumnName(fieldName) + "_ID";
	}

	public static void setStatementField(Object value, PreparedStatement stmt,
			int pos) throws SQLException {
		// The branch is chosen by the exact runtime class using equals, not instanceof, so
		// subclasses such as java.sql.Timestamp and a null value fall through to setObject.
		Class<? extends Object> fieldType = value == null ? Object.class : value
				.getClass();
		if (fieldType.equals(String.class)) {
			stmt.setString(pos, (String) value);

		} else if (fieldType.equals(Integer.class)) {
			stmt.setInt(pos, (Integer) value);

		} else if (fieldType.equals(Long.class)) {
			stmt.setLong(pos, (Long) value);

		} else if (fieldType.equals(Boolean.class)) {
			// Booleans are written as 1 or 0, which fits the SMALLINT column getTypeStoreInfo
			// gives them.
			stmt.setInt(pos, ((Boolean) value) ? 1 : 0);

		} else if (fieldType.equals(Class.class)) {
			stmt
					.setString(pos, value == null ? null : ((Class<?>) value)
							.getName());

		} else if (fieldType.equals(Date.class)) {
			// Dates are written as timestamps, the column type getTypeStoreInfo gives them.
			stmt.setTimestamp(pos, new Timestamp(((Date) value).getTime()));

		} else if (fieldType.equals(URL.class)) {
			stmt.setString(pos, ((URL) value).toString());
		} else {
			stmt.setObject(pos, value);
		}
	}

	public static Object getResultSetField(JSQLFieldMapping fm, ResultSet rs,
			int pos) throws SQLException {
		// The branch follows the mapping's declared type, not the value read, so it mirrors the
		// column type chosen when the field was stored.
		Class<?> fieldType = fm.getTypeAsClass();
		if (fieldType.equals(Class.class)) {
			String cn = rs.getString(pos);
			try {
				// Class columns hold class names, which are resolved through this class's loader;
				// a name that cannot be loaded is logged and read as null instead of failing the
				// whole row.
				return SQLUtil.class.getClassLoader().loadClass(cn);
			} catch (ClassNotFoundException e) {
				log.warn("Stale class: " + cn + " found in: "
						+ fm.getFullName()
						+ ".  Check classpath.  Returning null");
				return null;
			}

		} else if (fieldType.equals(Date.class)) {
			// Read from the timestamp column; an SQL NULL comes back as null.
			Timestamp time = rs.getTimestamp(pos);
			return time == null ? null : new Date(time.getTime());

		} else if (fieldType.equals(URL.class)) {
			String urlStr = rs.getString(pos);
			try {
				return new URL(urlStr);
			} catch (MalformedURLException e) {
				log.warn("Malformed URL: " + urlStr + " found in: "
						+ fm.getFullName() + ".  Returning null");
				return null;
			}
		} else {
			// Any other type comes back as whatever object the driver returns for the column.
			return rs.getObject(pos);
		}
	}

	public static String makeSQLSafe(String str) {
		// Doubles each single quote, e.g. O'Brien becomes O''Brien; a null argument throws
		// NullPointerException.
		return str.replaceAll("'", "''");
	}

	/**
	 * Both typeToString and getTypeNameByType read this map, and a code not listed here gives
	 * null.
	 */
	private static Map<Integer, String> typeNamesByType = new HashMap<Integer, String>();
	static {
		typeNamesByType.put(Types.ARRAY, "ARRAY");
		typeNamesByType.put(Types.BIGINT, "BIGINT");
		typeNamesByType.put(Types.BINARY, "BINARY");
		typeNamesByType.put(Types.BIT, "BIT");
		typeNamesByType.put(Types.BLOB, "BLOB");
		typeNamesByType.put(Types.BOOLEAN, "BOOLEAN");
		typeNamesByType.put(Types.CHAR, "CHAR");
		typeNamesByType.put(Types.CLOB, "CLOB");
		typeNamesByType.put(Types.DATALINK, "DATALINK");
		typeNamesByType.put(Types.DATE, "DATE");
		typeNamesByType.put(Types.DECIMAL, "DECIMAL");
		typeNamesByType.put(Types.DISTINCT, "DISTINCT");
		typeNamesByType.put(Types.DOUBLE, "DOUBLE");
		typeNamesByType.put(Types.FLOAT, "FLOAT");
		typeNamesByType.put(Types.INTEGER, "INTEGER");
		typeNamesByType.put(Types.JAVA_OBJECT, "JAVA_OBJECT");
		typeNamesByType.put(Types.LONGNVARCHAR, "LONGNVARCHAR");
		typeNamesByType.put(Types.LONGVARBINARY, "LONGVARBINARY");
		typeNamesByType.put(Types.LONGVARCHAR, "LONGVARCHAR");
		typeNamesByType.put(Types.NCHAR, "NCHAR");
		typeNamesByType.put(Types.NCLOB, "NCLOB");
		typeNamesByType.put(Types.NULL, "NULL");
		typeNamesByType.put(Types.NUMERIC, "NUMERIC");
		typeNamesByType.put(Types.NVARCHAR, "NVARCHAR");
		typeNamesByType.put(Types.OTHER, "OTHER");
		typeNamesByType.put(Types.REAL, "REAL");
		typeNamesByType.put(Types.REF, "REF");
		typeNamesByType.put(Types.ROWID, "ROWID");
		typeNamesByType.put(Types.SMALLINT, "SMALLINT");
		typeNamesByType.put(Types.SQLXML, "SQLXML");
		typeNamesByType.put(Types.STRUCT, "STRUCT");
		typeNamesByType.put(Types.TIME, "TIME");
		typeNamesByType.put(Types.TIMESTAMP, "TIMESTAMP");
		typeNamesByType.put(Types.TINYINT, "TINYINT");
		typeNamesByType.put(Types.VARBINARY, "VARBINARY");
		typeNamesByType.put(Types.VARCHAR, "VARCHAR");
	}

	public static String typeToString(int fieldType) {
		return typeNamesByType.get(fieldType);
	}

	public static TypeStoreInfo getTypeStoreInfo(Class<?> toStoreClass) {
		int type;
		// -1 is the size left for types that take no explicit length.
		int len = -1;
		if (Integer.class.equals(toStoreClass)
				|| int.class.equals(toStoreClass)) {
			type = Types.INTEGER;
		} else if (Long.class.equals(toStoreClass)
				|| long.class.equals(toStoreClass)) {
			type = Types.BIGINT;
		} else if (String.class.equals(toStoreClass)) {
			type = Types.VARCHAR;
		} else if (byte[].class.equals(toStoreClass)
				|| InputStream.class.equals(toStoreClass)
				|| Reader.class.equals(toStoreClass)
				|| Byte[].class.equals(toStoreClass)) {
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
		} else if (long.class.equals(toStoreClass)
				|| Long.class.equals(toStoreClass)) {
			type = Types.BIGINT;
		} else if (double.class.equals(toStoreClass)
				|| Double.class.equals(toStoreClass)) {
			type = Types.FLOAT;
		} else if (Boolean.class.equals(toStoreClass)) {
			type = Types.SMALLINT;
		} else if (boolean.class.equals(toStoreClass)) {
			type = Types.SMALLINT;
		} else if (Date.class.equals(toStoreClass) || Timestamp.class.equals(toStoreClass)) {
			type = Types.TIMESTAMP;
		} else {
			// Any class not matched above, including null, is stored as INTEGER.
			type = Types.INTEGER;
		}
		return new TypeStoreInfo(type, len);
	}

	public static String getTypeNameByType(int type) {
		return typeNamesByType.get(type);
	}

	public static String getJoinTableName(Class<?> forClass, Field field,
			Class<?> fieldClass) {
		// The owning table name is taken without reserved-word substitution, so a class named User
		// yields a prefix of USER rather than USERS; substitution is applied only to the combined
		// name.
		String t1 = getTableName(forClass, false);
		String name = TextUtil.upcasesToUnderscore(field.getName()).toUpperCase();
		name = t1 + "_" + name;
		name = substituteIfReserved(name);
		return name;
	}
}
