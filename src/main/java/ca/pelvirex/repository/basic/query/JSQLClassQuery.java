/*
 * Builds and runs SQL selects for one mapped class. A query starts from caller SQL or from the
 * mapping's default select. bind, addFieldFilter, setSearchParams, addSQLTable and
 * addOrderSpecification then add values, where conditions, LIKE search terms, extra tables and
 * ordering. Bound values sit in params, with their classes in the parallel paramClasses array.
 * getSQL assembles the final text without changing the stored SQL, getStatement prepares it and
 * binds each value by class, and execute runs it.
 */
package ca.pelvirex.repository.basic.query;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.query.ClassQuery;
import ca.pelvirex.repository.query.CompoundFieldSpecification;
import ca.pelvirex.repository.query.OrderFieldSpecification;
import ca.pelvirex.repository.util.PersistentObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * For class mappings based on {@link JSQLClassMapping}s this query offers more flexibility over the native query if necessary but also requires more developer intervention. 
 */
public class JSQLClassQuery<E> extends ClassQuery<E> {
	
	private static final Logger log = Logger.getLogger(JSQLClassQuery.class);

	/**
	 * Stored base statement; getSQL builds on a copy, so repeated calls never duplicate added
	 * tables, search clauses or ordering.
	 */
	private String sql;
	private List<String> terms;
	private String[] fields;
	/**
	 * Always false, so getSQL joins search terms with OR.
	 */
	private final boolean allTerms = false;
	private final PreparedStatement stmt = null;
	private Class<?>[] paramClasses;
	private Object[] params;
	/**
	 * Index of the first WHERE in the stored SQL, or -1; getSQL recomputes it before each use.
	 */
	private int wherePos = -1;
	private final JSQLClassMapping mapping;
	private List<JSQLClassQuery<E>.TableInfo> addedTables = new ArrayList<JSQLClassQuery<E>.TableInfo>();

	/**
	 * Each instance adds itself to the enclosing query's addedTables when constructed, so getSQL
	 * lists it after the stored SQL.
	 */
	public class TableInfo {
		String tableName;
		String tableAbbrev;
		public TableInfo(String tableName) {
			// The abbreviation counts the tables added before this one, so the first is at0 and
			// the second at1.
			this(tableName, "at" + addedTables.size());
		}
		public TableInfo(String tableName, String tableAbbrev) {
			this.tableName = tableName;
			this.tableAbbrev = tableAbbrev;
			addedTables.add(this);
		}
		
	}

	/**
	 * Creates a query from the given SQL, stripping any trailing semicolons.
	 */
	public JSQLClassQuery(Class<?> classToQuery, String sql) {
		this(classToQuery);
		this.sql = sql;
		while (this.sql.endsWith(";")) {
			this.sql = this.sql.substring(0, this.sql.length() - 1);
		}
		this.wherePos = sql.toUpperCase().indexOf("WHERE");
	}

	/**
	 * Each list element must be non-null, because its class is read from the element itself.
	 */
	public JSQLClassQuery(Class<?> classToQuery, String sql, List<Object> params) {
		this(classToQuery);
		this.sql = sql;
		this.params = new Object[params.size()];
		this.paramClasses = new Class[params.size()];
		for (int i = 0; i < params.size(); i++) {
			this.params[i] = params.get(i);
			this.paramClasses[i] = params.get(i).getClass();
		}
		this.sql = sql;
	}

	/**
	 * The two arrays are kept as given; getStatement rejects them if their lengths differ.
	 */
	public JSQLClassQuery(Class<?> forClass, String sql, Class<?>[] paramClasses, Object[] params) {
		this(forClass);
		this.sql = sql;
		this.paramClasses = paramClasses;
		this.params = params;
	}

	/**
	 * Creates a query from the given SQL and binds the given values.
	 * @param sql - a valid sql to use (must generate results of the same form of the class mapping, may contain ? characters for paramClasses)
	 * @param values - objects to set in place for paramClasses
	 */
	public JSQLClassQuery(Class<?> name, String sql, Object ...values) {
		this(name);
		this.sql = sql;
		this.bind(values);
	}

	public JSQLClassQuery(Class<?> name) {
		super(name);
		// The default SQL selects the mapping's field snippet from its table snippet; other
		// constructors overwrite it.
		this.mapping = (JSQLClassMapping) JSQLMappings.getMappingQuiet(name);
		this.sql = "select " + this.mapping.getSQLGetFieldsSnippet() + " from " + this.mapping.getSQLTableSnippet();
	}

	public void bind(Collection<Object> values) {
		this.bind(values.toArray());
	}

	/**
	 * Appends values after those already bound, keeping paramClasses and params parallel: bind(5)
	 * then bind("a") gives classes Integer and String and values 5 and "a". A null value gets a
	 * null class, which getStatement settles.
	 */
	public void bind(Object ...values) {
		if (this.paramClasses == null) {
			this.paramClasses = new Class[values.length];
			for (int i = 0; i < values.length; i++) { 
				if (values[i] != null) {
					paramClasses[i] = values[i].getClass();
				}
			}
		} else {
			List<Class<?>> aList = new ArrayList<Class<?>>();
			for (Class<?> curr: paramClasses) aList.add(curr);
			for (Object curr: values) aList.add(curr == null ? null : curr.getClass());
			paramClasses = aList.toArray(new Class[0]);
		}
		if (this.params != null) {
			List<Object> aList = new ArrayList<Object>();
			for (Object curr: this.params) aList.add(curr);
			for (Object curr: values) aList.add(curr);
			this.params = aList.toArray();
		} else {
			// The first bind keeps the caller's array itself as params.
			this.params = values;
		}
	}
	
	public void setSearchParams(List<String> terms, String[] fields) {
		if(stmt != null) {
			throw new RuntimeException("Cannot set search params on an SQL query based on a PreparedStatement.  Use SQL String query, if possible");
		}
		this.terms = terms;
		this.fields = fields;
	}

	/**
	 * Extra tables are appended as ", name abbrev" to the end of the stored text, then a LIKE
	 * clause when search terms are set, then the order string.
	 */
	public String getSQL() {
		String sql = this.sql;
		for (TableInfo ti: addedTables) {
			sql += ", " + ti.tableName + " " + ti.tableAbbrev;
		}
		// Taken from the SQL as it stands, which a constructor or a field filter may have set.
		this.wherePos = this.sql.toUpperCase().indexOf("WHERE");
		sql = addSearchClause(sql, this.wherePos > 0, fields, terms, allTerms);
		sql += getOrderString();
		return sql;
	}
	
	@Override
	public void addFieldSpecification(FieldMapping objectField)	throws ObjectRepositoryException {	
		throw new ObjectRepositoryError("field specifications not yet supported, please use manually created query for now.");

	}
	
	/**
	 * Values are bound only when paramClasses is set; otherwise the assembled SQL is prepared as
	 * is. Placeholders are filled in order, one per bound value.
	 */
	public PreparedStatement getStatement(Connection conn) throws SQLException {
		if (conn == null) {
			log.warn("conn is null!");
		}
		if (this.paramClasses != null) {
			// This message and the debug log below use the stored base SQL, not the assembled
			// text.
			if (this.paramClasses.length != this.params.length) {
				throw new SQLException("Statement: " + sql + " requires equal number of paramClasses (" + this.paramClasses.length + ") as params (" + this.params.length + ").");
			}
			if (log.isDebugEnabled()) {
				log.debug("\nExecuting statement:\n" + TextUtil.wrap(sql, 40, 2));
			}
			int idx = 0;
			String sql = getSQL();
			PreparedStatement stmt;
			try {
				stmt = conn.prepareStatement(sql);
			} catch (SQLException e) {
				log.error("Error in statement: " + sql);
				throw e;
			}
			for (int i = 0; i < this.paramClasses.length; i++) {
				Class<?> curr = this.paramClasses[i];
				// A null class falls back to the value's own class, or to String when the value is
				// null too.
				if (curr == null) {
					if (params[i] != null) curr = params[i].getClass();
					else curr = String.class;
					log.warn("Null parameter class: params[" + i + "]. Defaulting to: " + curr.getName());	
				}
				if (curr.getName().contains("UserImpl")) log.debug("break");
				if (params[i] != null) {
					// Classes are matched by exact equality, so a subclass such as java.sql.Date
					// takes none of these branches unless it is an enum or a PersistentObject, and
					// reaches the exception below.
					if (Integer.class.equals(curr)) {
						Integer val = (Integer) params[i];
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setInt(idx + 1, val);
					} else if (Long.class.equals(curr)) {
						Long val = (Long) params[i];
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setLong(idx + 1, val);
					} else if (Boolean.class.equals(curr)) {
						Boolean val = (Boolean) params[i];
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setBoolean(idx + 1, val);
					} else if (String.class.equals(curr)) {
						String val = (params[i] != null) ? params[i] + "": null;
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setString(idx + 1, val);
					} else if (Date.class.equals(curr)) {
						Timestamp val = new Timestamp(((Date) params[i]).getTime());
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setTimestamp(idx + 1, val);
					} else if (Timestamp.class.equals(curr)) {
						Timestamp val = ((Timestamp) params[i]);
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setTimestamp(idx + 1, val);
					} else if (File.class.equals(curr)) {
						String val;
						// A File slot also accepts a String, bound as given.
						if (params[i] instanceof String) val = (String) params[i];
						else val = ((File) params[i]).getAbsolutePath();
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setString(idx + 1, val);
					} else if (curr.isEnum()) {
						// Binds the constant's ordinal, found by looking up the value's string
						// form as a constant name of the class.
						Class<? extends Enum> enumType = (Class<? extends Enum>) curr;
						Enum ev = Enum.valueOf(enumType, params[i] + "");
						int val = ev.ordinal();
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setInt(idx + 1, val);
					} else if (params[i] instanceof PersistentObject) {					
						Integer key = null;
						// The key must be an Integer; a null key binds -1.
						if (params[i] != null) key = (Integer) ((PersistentObject) params[i]).getKey();
						int val = (key == null ? -1 : key);
						if (log.isDebugEnabled()) {
							log.debug("Binding: " + (idx+1) + ": " + val + " (" + curr.getName() + ")");
						}
						stmt.setInt(idx + 1, val);

					} else {
						throw new SQLException("I don't know how to set parameters of type: " + curr.getName() + " in query: " + sql);
					}
					// idx advances once per value, null or not, so after each step it equals i
					// plus one.
					idx++;
				} else {
					// A null value still fills its placeholder, so later values keep their places.
					stmt.setObject(++idx, null);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("SQL: " + getSQL());
			}
			return stmt;
		} else {
			String sql = getSQL();
			if (log.isDebugEnabled()) {
				log.debug("SQL: " + sql);
			}
			try {
				return conn.prepareStatement(sql);
			} catch (SQLException e) {
				log.error("Error in sql: " + sql);
				throw e;
			}
		}
	}
	
	public static String addSearchClause(String baseStatement, String[] fields, List<String> terms, boolean anded) {
		// WHERE is found anywhere in the statement, ignoring case, so it also matches inside a
		// subquery or a longer word.
		if (terms != null) {
			boolean hasWhere = baseStatement.toUpperCase().contains("WHERE");
			return addSearchClause(baseStatement, hasWhere, fields, terms, anded);
		} else {
			return baseStatement;
		}

	}
	
	/**
	 * A term matches when any field contains it, and terms are grouped and joined by AND or OR.
	 * For fields a and b, terms x and y, OR and no WHERE, it appends " where ((a LIKE '%x%' OR b
	 * LIKE '%x%') OR a LIKE '%y%' OR b LIKE '%y%')".
	 */
	public static String addSearchClause(String baseStatement, boolean hasWhere, String[] fields, List<String> terms, boolean anded) {
		if (terms != null) {
			StringBuffer buff = new StringBuffer(baseStatement);
			if (hasWhere) {
				buff.append(" and ");
			} else {
				buff.append(" where ");
			}
			if (!terms.isEmpty()) {
				buff.append("(");
			}
			Iterator<String> i = terms.iterator();
			while(i.hasNext()) {
				String term = i.next();
				// quotes are doubled so a term cannot end the SQL literal
				String safeTerm = String.valueOf(term).replace("'", "''");
				// Only a term followed by another gets its own parentheses; the last sits directly
				// in the outer group.
				if (i.hasNext()) {
					buff.append("(");
				}
				for(int j = 0; j < fields.length; j++) {				
					buff.append(fields[j] + " LIKE '%" + safeTerm + "%'");
					if ((j + 1) < fields.length) {
						buff.append(" OR ");
					}
				}
				if (i.hasNext()) {
					buff.append(") " + (anded ? "AND" : "OR") + " ");
				}
			}
			if (!terms.isEmpty()) {
				buff.append(")");
			}
			return buff.toString();
		} else {
			return baseStatement;
		}
	}

	/**
	 * Rebuilds readable SQL by splitting the assembled text at each ? and placing each non-null
	 * value after the segment before its placeholder: "a=? and b=?" with 3 and "z" gives "a=3 and
	 * b='z'".
	 */
	@Override
	public String toString() {
		String sql = getSQL();
		String[] split = sql.split("\\?");
		String out = "";
		if (paramClasses != null) {
			int qIdx = 0;
			for (int i = 0; i < params.length; i++) {
				if (params[i] != null) {
					// String-class values are quoted as written; others are formatted by type:
					// dates to milliseconds, persistent objects by key, Integer, Double and Float
					// bare, anything else quoted.
					if ((i < paramClasses.length) && String.class.equals(paramClasses[i])) {
						if (qIdx < split.length) {
							out += split[qIdx] + "'" + params[i] + "'";	
						} else {
							out += "[unknown]";
						}
					} else {
						String val = "unknown";
						if (i < params.length) {
							Object obj = params[i];
							if (obj instanceof Date) {
								val = "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS").format((Date) obj) + "'";
							} else if (obj instanceof PersistentObject) {
								val = ((PersistentObject) obj).getKey() + "";
							} else if ((obj instanceof Integer) || (obj instanceof Double) || (obj instanceof Float)) {
								val = obj + "";
							} else {
								val = "'" + obj + "'";
							}
						}
						
						out += split[qIdx] + ((i < params.length ? val : "unknown:params[" + i + "]")) ;
					}
					qIdx++;
				}
			}
			return out;
		} else {
			// no values bound: the SQL as it stands
			return sql;
		}
	}

	/**
	 * Runs the statement from getStatement; an SQLException is logged with the readable form from
	 * toString and rethrown.
	 */
	public ResultSet execute(Connection conn) throws SQLException {
		try {
			PreparedStatement stmt = getStatement(conn);
			if (stmt != null) {
				// The statement closes with the result set its caller closes.
				stmt.closeOnCompletion();
				return stmt.executeQuery();
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Executing: " + this);
				}
				return conn.createStatement().executeQuery(sql);
			}
		} catch (SQLException e) {
			log.error("Error Executing: " + this);
			throw e;
		}

	}

	/**
	 * Returns the column qualified by the table abbreviation, so abbreviation u and column name
	 * give u.name; a field without a direct column is rejected.
	 */
	public String getSQLColumnForField(String field) throws NoSuchFieldError {
		if (this.mapping == null) throw new RuntimeException("Must be called with single class constructor");
		JSQLFieldMapping m = (JSQLFieldMapping) this.mapping.getFieldMapping(field);
		if (m.column != null) {
			return this.mapping.getSQLTableAbbreviation() + "." + m.column.name;
		} else {
			throw new RuntimeException("Joins not yet supported.");
		}
	}

	/**
	 * Replaces the whole stored SQL with the default select plus the given WHERE text, dropping
	 * earlier SQL but keeping bound values.
	 */
	public void setQuerySuffix(String suffix) {
		if (this.mapping == null) throw new RuntimeException("Must be called with single class constructor");
		
		this.sql = "select " + this.mapping.getSQLGetFieldsSnippet() + " from " + this.mapping.getSQLTableSnippet() + " where " + suffix;
	}

	/**
	 * CompoundResultIterator reads each result's merge field through this.
	 */
	public JSQLClassMapping getClassMapping() {
		return this.mapping;
	}

	/**
	 * The ordering joins the inherited specifications and reaches the SQL through getOrderString
	 * in getSQL.
	 */
	public void addOrderSpecification(String fieldName, Order orderDescending) {
		super.addOrderSpecification(new OrderFieldSpecification((JSQLFieldMapping) this.getClassMapping().getFieldMapping(fieldName), orderDescending));
	}

	public void addFieldSpecification(String fieldName) throws NoSuchFieldException, ObjectRepositoryException {
		JSQLClassMapping m = this.getClassMapping();
		JSQLFieldMapping f = (JSQLFieldMapping) m.getFieldMapping(fieldName);
		this.addFieldSpecification(f);
	}

	public List<E> getObjects() {
		return this.createContext().getObjects();
	}

	public E getObject() throws NoSuchObjectException {
		return this.createContext().getObject();
	}
	
	public static enum Filter { NotEquals, Equals, GreaterThan, GreaterThanOrEqual, LessThan, LessThanOrEqual, IsNull, Like, Contains, StartsWith, EndsWith }
	/**
	 * Indexed by Filter ordinal, so entries must stay in the enum's order: GreaterThanOrEqual,
	 * ordinal 3, gives >=. The like-based filters differ only in the wildcards addFieldFilter puts
	 * around the value.
	 */
	private static final String[] FILTER_REPS = { "!=", "=", ">", ">=", "<", "<=", " is null", "like", "like", "like", "like" };

	public void addFieldIsNullFilter(String fieldName) {
		this.addFieldFilter(fieldName, Filter.IsNull, null);
	}

	public void addFieldFilter(String fieldName, Filter fieldFilter, Object value) {
		this.addFieldFilter(CompoundFieldSpecification.JOIN_OP_AND, fieldName, fieldFilter, value);
	}

	/**
	 * Appends one condition on the field's column and binds its value. A searchable field is
	 * compared on its column with an _S suffix, using the uppercased String value: for
	 * abbreviation u, column name and Contains bob, the SQL gets u.name_S like ? and %BOB% is
	 * bound.
	 */
	public JSQLClassQuery<E> addFieldFilter(int joinOp, String fieldName, Filter fieldFilter, Object value) {
		JSQLClassMapping m = this.getClassMapping();
		JSQLFieldMapping fm = m.getJSQLFieldMapping(fieldName);
		String suffix = m.getSQLTableAbbreviation() + "." + fm.getSQLColumnName() + (fm.isSearchable() ? "_S" : "");
		suffix = suffix + " " + FILTER_REPS[fieldFilter.ordinal()];
		if(fieldFilter != Filter.IsNull) suffix = suffix + " ?";

		// With no WHERE in the SQL yet, setQuerySuffix rebuilds the default select around this
		// condition, replacing any custom SQL; otherwise the condition is joined with or or and.
		if (this.sql.toUpperCase().contains("WHERE")) {
			if (joinOp == CompoundFieldSpecification.JOIN_OP_OR) {
				suffix = " or " + suffix;
			} else {
				suffix = " and " + suffix;
			}			
			this.sql += " " + suffix;
		} else {
			this.setQuerySuffix(suffix);
		}
		// IsNull adds no placeholder and binds nothing; other filters bind even a null value.
		if (fieldFilter != Filter.IsNull) {
			if ((value != null) && (value instanceof String)) {
				if (fm.isSearchable()) {
					value = value.toString().toUpperCase();
				}
				if (fieldFilter == Filter.Contains) {
					value = "%" + value + "%";
				} else if (fieldFilter == Filter.StartsWith) {
					value = value + "%";
				} else if (fieldFilter == Filter.EndsWith) {
					value = "%" + value;
				}
			}
			this.bind(value);
		}
		return this;
	}

	public String getSQLTableAbbreviation() {
		return this.getClassMapping().getSQLTableAbbreviation();
	}

	/**
	 * Replaces only the SQL text; bound values, added tables and ordering stay.
	 */
	public void setSQL(String sql) {
		this.sql = sql;

	}

	/**
	 * Returns the generated abbreviation, such as at0, for use in conditions on the added table.
	 */
	public String addSQLTable(String tableName) {
		return (new TableInfo(tableName)).tableAbbrev;
	}

	public void addFieldFilter(String fieldName, Object toMatch) {
		addFieldFilter(fieldName, JSQLClassQuery.Filter.Equals, toMatch);		
	}

	
}
