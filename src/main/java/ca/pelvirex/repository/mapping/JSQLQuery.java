package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.RepositoryRunnable;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.basic.handler.ClassHandler;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.JDBCRepositoryConnection;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.query.QueryContext;

import java.io.InvalidClassException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Used to generate class to sql queries.
 * Create these with the static methods where declared.
 * 
 */
public class JSQLQuery
{
	public static enum SORT {
		ASC,DESC
	}
	
	private static final Logger log = Logger.getLogger(JSQLQuery.class);
	/**
	 * Shared by every query builder in this class, on any thread. Keys are strings with a
	 * per-method prefix, and each holds SQL built once per key and reused on later calls. Key
	 * values are never part of the SQL; they are bound as parameters.
	 */
	private static Map<Object,String> cachedSQL = new ConcurrentHashMap<Object, String>();

	public static class OrderConstraint {
	  @XMLNodeType("attribute") public String fieldName;
	  @XMLNodeType("attribute") public SORT sortOrder;
	    
	    protected OrderConstraint() {}

	    public OrderConstraint(String fieldName, SORT sortOrder)
	    {
	        this.fieldName = fieldName;
	        this.sortOrder = sortOrder;
	    }
	}

	/**
	 * Get a query for all objects of the given class
	 * @param <D>
	 * @param forClass
	 * @return
	 */
    public static <D> QueryContext<D> getAllObjectsQuery(Class<D> forClass) {
      // The key depends only on the class, e.g. "getAll:com.example.User", so each class's
      // select-all SQL is built once.
      Object cachekey = "getAll:" + forClass.getName();
      String sql = cachedSQL.get(cachekey);
      if (sql==null) {
        JSQLClassMapping m = getMapping(forClass);
        sql = "select " + m.getSQLGetFieldsSnippet() + " from " + m.getSQLTableSnippet();
        cachedSQL.put(cachekey, sql);
      }
      if(log.isDebugEnabled())
        log.debug("Using select by key sql: " + sql);
      return new JSQLClassQuery<D>(forClass, sql).createContext();
    }

    public static <D> QueryContext<D> getObjectByKeyQuery(Class<D> forClass, Object key) {
    	return getByKeyQuery(forClass, key);
    }

	/**
	 * Get the object query for the primary key or id field.
	 * @param <D>
	 * @param forClass
	 * @param key
	 * @return
	 */
    public static <D> QueryContext<D> getByKeyQuery(Class<D> forClass, Object key) {
      // The key is checked before the class, so a null key with a null class reports the key
      // error.
      if(key==null)
        throw new ObjectRepositoryError("Tried to lookup a null key: " + forClass.getName());
      if(forClass==null)
        throw new RuntimeException("Expected non-null class: " + forClass);
      // Only the class is in the cache key; the key value is bound to the "?" placeholder.
      Object cachekey = "getByKey:" + forClass.getName();
      String sql = cachedSQL.get(cachekey);
      if (sql == null) {
        JSQLClassMapping m = getMapping(forClass);
        // This matches on the id column through the table abbreviation, e.g. "select ... from ...
        // where u.id=?".
        sql = "select " + m.getSQLGetFieldsSnippet() + " from " + m.getSQLTableSnippet() + " where " + m.getSQLTableAbbreviation() + ".id=?";
        cachedSQL.put(cachekey, sql);
      }
      // Any non-Integer key is converted by parsing its string form, e.g. Long 42 becomes "42" and
      // then Integer 42. A non-numeric string, or a number outside the int range, throws
      // NumberFormatException.
      if (key != null 
      && Integer.class != key.getClass()) key = Integer.parseInt(""+key);
      if(log.isDebugEnabled())
        log.debug("Using select by key sql: " + sql);
      return new JSQLClassQuery<D>(forClass, sql, key).createContext();
    }

    /**
     * Get the JSQL class mapping for the given class
     * @param forClass
     * @return
     */
  public static JSQLClassMapping getMapping(Class<?> forClass) {
    try {
		return (JSQLClassMapping)JSQLMappings.getInstance().getClassMapping(forClass);
	} catch (InvalidClassException e) {
		throw new ObjectRepositoryError("Error creating mapping for class: " + forClass.getName(), e);
	}
}
    
  /**
   * Fetch by field matches
   * @param toGet
   * @param fields
   * @param values
   * @param <D> the Type specified be the type returned by the QueryContext
   * @return
   */
  public static <D> QueryContext<D> getObjectByFieldQuery(Class<D> toGet, String[] fields, Object[] values) {
	  return getObjectByFieldsQuery(toGet, fields, values);
  }

  /**
   * The where clauses depend on the values, not only the field names: a null value switches to an
   * "is null" or "=-1" test, and abstract types add a runtime class test. So this SQL is not
   * cached and is rebuilt on every call.
   */
  public static <D> QueryContext<D> getObjectByFieldsQuery(Class<D> toGet, String[] fields, Object[] values) {
    String sql = null;
    // There is one parameter class per field, at the same index as the value. Values must have at
    // least as many entries as fields.
    Class[] paramClasses = new Class[fields.length];
    if(sql == null)
    {
      JSQLClassMapping t = getMapping(toGet);
      sql = "select " + t.getSQLGetFieldsSnippet() + " from " + t.getSQLTableSnippet();
      if(fields.length > 0)
      {
		List<String> tableClauses = new ArrayList<String>();
		List<String> whereClauses = new ArrayList<String>();
        for(int i=0; i<fields.length; ++i)
        {
          String fn = fields[i];
          // Only plain field names are accepted; dotted paths into joined objects are rejected.
          if(fn.contains("."))
          {
              throw new ObjectRepositoryError("Internal join field addressing not supported.  Use a manually created query.  For: " + fields[i]);
          }
          JSQLFieldMapping f = (JSQLFieldMapping)t.getFieldMapping(fn);
          paramClasses[i] = f.getTypeAsClass();
          
          if(paramClasses[i]==null)
        	  throw new RuntimeException("paramClass[" + i + "] is null!");
          
          if(f.isCollection())
          {
				// The alias is unique per field index, e.g. "j0" or "j2", so two collection fields
				// join their tables under different names.
				String jAbv = "j" + i;
				if(f.isComplex())
				{
					throw new ObjectRepositoryError("Joining to fields internal to complex objects in collections not supported.  For: " + fields[i]);
				}
				tableClauses.add(f.joinTable.name + " " + jAbv);
				// For example, at index 1 this gives "j1.FROM_<table>_ID=<abbr>.ID and
				// j1.VALUE=?". It ties each join-table row to the owning object and binds the
				// value.
				whereClauses.add(jAbv + ".FROM_" + t.getTableName() + "_ID=" + t.getSQLTableAbbreviation() + ".ID and " + jAbv + ".VALUE=?");
          }else
          {
            if (f.column == null) {
              throw new NotImplementedException("Could not fetch object via column of type: " + f.getType() + ".  Only direct columns currently supported.");
            }
            
      		// If the values match fields with null values, match for -1 (int?) or null (string?)
      		if (values[i]== null)
      		{
      			if (String.class.equals(f.getTypeAsClass())) {
      				whereClauses.add(""+t.getSQLTableAbbreviation()+"."+f.column.name+" is null");
      			}
      			else {
      				whereClauses.add(""+t.getSQLTableAbbreviation()+"."+f.column.name+"=-1");
      			}
      		}
      		else
      		{
	          if(f.joinTable!=null && values[i]==null)
	          {
	            throw new NotImplementedException("Queries on joined fields not yet implemented.  do it.");
	          }
	          String wc = t.getSQLTableAbbreviation() + "." + f.column.name + "=?";
	          // When the declared type is abstract or an interface, the column alone can't tell
	          // implementations apart. The stored "<field column>_CLASS" name must also equal the
	          // value's concrete class.
	          if(Modifier.isAbstract(f.getTypeAsClass().getModifiers())
	        		  || Modifier.isInterface(f.getTypeAsClass().getModifiers())){
	        	  Class<?> asClass = values[i].getClass();
	        	  // A proxy is matched by the class it resolves to, not by the proxy's own class.
	        	  if(values[i] instanceof Proxy) asClass = ((Proxy)values[i]).getResolvedClass();
	        	  wc = wc
	        	    + " and "
	        	    + t.getSQLTableAbbreviation()
	                + "."
	                + SQLUtil.getColumnName(f.getField().getName())
	                + "_CLASS='" + asClass.getName() + "'";
	          }
	          whereClauses.add(wc);
      		}
          }
        }
		// Join tables are appended to the from list after the main table, separated by commas.
		if (!tableClauses.isEmpty()) {
		  for (String tc : tableClauses) {
			sql += ", " + tc;
		  }
		}
        // Clauses are joined with "and", e.g. two clauses give "... where a and b".
        if(whereClauses.size() > 0) sql += " where";
        for (int i = 0; i < whereClauses.size(); ++i) {
          if (i > 0) {
            sql += " and";
          }
          sql += " " + whereClauses.get(i);
        }
      }
    }
    if(log.isDebugEnabled())
      log.debug("Using select by fields sql: " + sql);
    return new JSQLClassQuery<D>(toGet, sql, paramClasses, values).createContext();
  }
  
  /**
  * Get a query for a class with a unique field for the object, the field need not be a basic java type.
  * @param toGet the class of object to lookup
  * @param field the field to match by
  * @param value the value of the given field to match by, if no such object exists, a NoSuchObjectException will be thrown.
  * @return
  */
  public static <D> QueryContext<D> getObjectByFieldQuery(Class<D> toGet, String field, Object value)
  {
      return getObjectByFieldsQuery(toGet, new String[] { field }, new Object[] { value });
  }

  public static void deleteObjectsByField(final Class<?> type, String field, Object event){
    deleteObjectsByField(type, new String[]{field}, new Object[]{event});
  }
  
  /**
   * Works only for types whose handler is a JSQLClassHandler; other types raise an error naming
   * the actual handler. deleteObjects passes null for both arrays. The checked
   * ObjectRepositoryException from the transaction is rethrown as ObjectRepositoryError.
   */
  private static void deleteObjectsByField(final Class<?> type, final String[] fields, final Object[] objects){
	try {
		Repository.exec(new RepositoryRunnable(){
			public boolean run(Transaction tx) throws Throwable {
			    // Determine if the given type is a JSQLClassHandler type
			    
			    JDBCRepositoryConnection conn = (JDBCRepositoryConnection)tx.getConnection();
			    ClassHandler handler = conn.getClassHandler(type);
			    if(!(handler instanceof JSQLClassHandler))
			    	throw new ObjectRepositoryException(
			                "Only objects that use an XSQLClassHandler persistence handler may be removed with this method.\n" + type.getName() + " is handled by: " + handler.getClass().getName() + ".");
			    ((JSQLClassHandler) handler).remove(((JDBCTransaction) tx).conn, fields, objects);
			    return true;
			}});
	} catch (ObjectRepositoryException e) {
		throw new ObjectRepositoryError("Error removing", e);
	}
  }
  
  /**
   * Get a query for objects of a class whose given field matches a sql like pattern.
   * @param toGet the class of object to lookup
   * @param field the field to match by
   * @param likeMatch the like pattern to match the given field against
   * @return
   */
  public static <D> QueryContext<D> getLikeObjectsByFieldQuery(Class<D> toGet, String field, String likeMatch) {
    // The key uses the class's toString form plus the field, e.g.
    // "getLikeObjectsByFieldQuery:class com.example.User|name".
    Object cachekey = "getLikeObjectsByFieldQuery:" + toGet + "|" + field;
    String sql = cachedSQL.get(cachekey);
    Class[] paramClasses = new Class[1];
    JSQLClassMapping t = getMapping(toGet);
    JSQLFieldMapping f = (JSQLFieldMapping)t.getFieldMapping(field);
    paramClasses[0] = f.getTypeAsClass();
    if (sql==null) {
      sql = "select " + t.getSQLGetFieldsSnippet() + " from " + t.getSQLTableSnippet();
      sql += " where ";
      if (f.column == null) {
        throw new NotImplementedException("Could not fetch object via column of type: " + f.getType() + ".  Only direct columns currently supported.");
      }
      // The column name is used without the table abbreviation. The pattern is bound as the single
      // "?" parameter, so any wildcards must be inside likeMatch.
      sql += f.column.name + " like ?";
      cachedSQL.put(cachekey, sql);
    }
    if (log.isDebugEnabled()) {
      log.debug("Using select like by fields sql: " + sql);
    }
    return new JSQLClassQuery<D>(toGet, sql, paramClasses, new String[] {likeMatch}).createContext();
  }
  
  public static void deleteObjects(Class<?>[] types){
	  for(int i=0; i<types.length; ++i)
	  {
	    JSQLQuery.deleteObjectsByField(types[i], (String[])null,(Object[]) null);
	  }
  }
  public static void deleteObjects(Class<?> type){
    deleteObjectsByField(type, (String[])null,(Object[]) null);
  }
	
	// JOINING QUERIES
	
  public static <D> QueryContext<D> createGetJoinedQuery(Class<?> toGet, String joinFromColumn, String joinColumn, Object key) {
	  return createGetJoinedQuery(toGet, joinFromColumn, joinColumn, key, null);
  }
  
	/**
	 * Select objects of toGet whose joinFromColumn matches the given key.
	 * This does not try to figure out the joining columns, you must know them.
	 * @param toGet
	 * @param joinFromColumn The column name in the toGet table matched against the key
	 * @param joinColumn only used to distinguish the cached sql
	 * @param key The key value to match in the joinFromColumn
	 * @param orderBys optional ordering of the results
	 * @return
	 */
  public static <D> QueryContext<D> createGetJoinedQuery(Class<?> toGet, String joinFromColumn, String joinColumn, Object key, List<OrderConstraint>  orderBys) {
    // The ordering is part of the cache key, so different orderings of the same join get separate
    // SQL. With null orderBys no suffix is added.
    String csv = "";
    if (orderBys!=null) csv = "|"+TextUtil.objectsToCSVString(orderBys);
    Object cachekey = "getJoinedQuery:" + toGet + "|" + joinFromColumn + "|" + joinColumn + csv;
    String sql = cachedSQL.get(cachekey);
    if (sql == null) {
      JSQLClassMapping m = getMapping(toGet);
      String to = m.getSQLTableAbbreviation();
      sql = "select " + m.getSQLGetFieldsSnippet() + " from " + m.getSQLTableSnippet();
      // joinColumn never appears in the SQL; it only separates cache entries. The key is bound to
      // joinFromColumn.
      sql += " where " + to + "." + joinFromColumn + "=?";
      sql += getOrderBySQL(orderBys, m.getSQLTableAbbreviation());
      
      cachedSQL.put(cachekey, sql);
    }
    if (log.isDebugEnabled()) {
      log.debug("Using get joined sql: " + sql);
    }
    return new JSQLClassQuery(toGet, sql, key).createContext();
  }

  /**
   * Returns "" for null or empty lists; otherwise, e.g., " order by u.name ASC, u.age DESC". Field
   * names are used as column names as given, and the SORT constant name supplies ASC or DESC.
   */
  private static String getOrderBySQL(List<OrderConstraint>  orderBys, String tableAbbrv) {
    String sql = "";
    if (orderBys==null 
    ||  orderBys.isEmpty()) {
      return sql;
    }
    sql += " order by ";
    
    for(Iterator<OrderConstraint> i = orderBys.iterator(); i.hasNext();) {
    	OrderConstraint orderConstraint = i.next();
    	sql += tableAbbrv +
    			"." +
    		  orderConstraint.fieldName +
    		  " " +
    		  orderConstraint.sortOrder;
        if(i.hasNext())
        {
      	  sql += ", ";
        }    	
    }    		

    return sql;
  }
  /**
	 * Class to class joining query.  This only works if the fromType was created through a field of type toGet inside of it.
	 * In that case, get the source field name:
	 * For example, to get each toGet inside a Collection<toGet> called someCollection in fromType, 
	 * use fromType.class, key of the fromType's instance as joinKey, and "someCollection" for fieldName
   * @param fromType - the type of the object that was built by fetching toGet for one of its fields / mappings
   * @param joinKey - The key or list of keys of the fromType
   * @param fieldName - The field name of the mapping of 'toGet' inside the fromType
	 * @param <D> the type to get
   * @param toGet the type to get based on fromType
	 * @return
	 */
  public static <D> QueryContext<D> createGetJoinedQuery(Class<D> toGet, Class<?> fromType, Object joinKey, String fieldName) throws ObjectRepositoryException {
	  return createGetJoinedQuery(toGet, fromType, joinKey, fieldName, null);
  }

  /**
   * Class to class joining query.  The join table is calculated from the
   * toGet and fromType classes.
   * @param <D>
   * @param toGet
   * @param fromType
   * @param joinKey - The key or list of keys of the 'from' object
   * @param fieldName - The field name of the mapping of 'toGet' inside the fromType
   * @param orderBys optional ordering of the results
   * @return
   */
  public static <D> QueryContext<D> createGetJoinedQuery(Class<D> toGet, Class<?> fromType, Object joinKey, String fieldName, List<OrderConstraint>  orderBys) throws ObjectRepositoryException {
    // A null key is rejected before any SQL is built or cached.
    if(joinKey == null)
    {
      throw new ObjectRepositoryException("Expected a non null key!");
    }
    String csv = "";
    if (orderBys!=null) csv = "|"+TextUtil.objectsToCSVString(orderBys);
    // fieldName is not in the key because it is bound as the second parameter, after joinKey.
    Object cachekey = "getJoinedQuery:" + toGet + "|" + fromType + csv;
    String sql = cachedSQL.get(cachekey);
    if (sql == null) {
      JSQLClassMapping t = getMapping(toGet);
      JSQLClassMapping f = getMapping(fromType);
      String joinTable = SQLUtil.getJoinTableName(toGet, fromType);
      // The from list uses full table names, so the join table's columns are "<toGet table>_ID",
      // "<fromType table>_ID" and "<fromType table>_FIELD".
      sql = "select " + t.getSQLGetFieldsSnippet(t.getTableName()) + " from " +
    		  t.getTableName() +
    		  "," +
    		  f.getTableName() +
    		  ", " +
    		  joinTable +
    		  " jointable " +
    		  "where " +
    		  t.getTableName() +
    		  ".ID=jointable." +
    		  t.getTableName() +
    		  "_ID and jointable." +
    		  f.getTableName() +
    		  "_ID=? " +
    		  "and jointable." +
    		  f.getTableName() +
    		  "_FIELD=?";
      // The from list names the tables without aliases, so the ordering uses the table name.
      sql += getOrderBySQL(orderBys, t.getTableName());
      cachedSQL.put(cachekey, sql);
    }
    if(log.isDebugEnabled())
      log.debug("Using get joined sql: " + sql);
    return new JSQLClassQuery<D>(toGet, sql, joinKey, fieldName).createContext();
  }

  /**
   * Select from toGet where the fromType table has a column referencing the toGet object.
   * @param toGet
   * @param fromType
   * @param fromColName the column name in the fromType table that matches the toGet id
   * @param key
   * @return
   */
	public static <D> QueryContext<D> createSimpleGetJoinedQuery(Class<D> toGet, Class<?> fromType, String fromColName, Object key){
	    // This SQL is not cached; it is rebuilt on every call.
	    String sql = "";
	    if(toGet == String.class)
	    	log.debug("here");
	    JSQLClassMapping t = getMapping(toGet);
	    JSQLClassMapping f = getMapping(fromType);
	    sql = "select " + t.getSQLGetFieldsSnippet() + " from " + f.getSQLTableSnippet();
	    // When both classes are the same there is only one table, and the key is matched directly
	    // against fromColName. Otherwise the key selects the fromType row, whose fromColName
	    // column holds the toGet id.
	    if (!toGet.equals(fromType)) {
	    	sql += "," + t.getSQLTableSnippet();
	    }
	    sql += " where ";

	    if (!toGet.equals(fromType)) {
	    	sql += t.getSQLTableAbbreviation() +
	            ".ID=" +
	            f.getSQLTableAbbreviation() +
	            "." + fromColName +
	            " and " +
	            f.getSQLTableAbbreviation() + ".ID=?";
	    } else {
	        sql += f.getSQLTableAbbreviation() + "." + fromColName + "=?";
	    }
	    
	    
	    if(log.isDebugEnabled())
	      log.debug("Using get joined sql: " + sql);
	    return new JSQLClassQuery<D>(toGet, sql, key).createContext();
	}

	public static <D> QueryContext<D> createInTableGetJoinedQuery(Class<D> toGet, String fromColName, Object key){
	    Object cachekey = "createInTableGetJoinedQuery:" + toGet + "|" + fromColName;
	    String sql = cachedSQL.get(cachekey);
	    if (sql==null) {
	      JSQLClassMapping t = getMapping(toGet);
	      // The same table is joined again under the alias "f": the row with id=? supplies, in
	      // fromColName, the id of the row to return.
	      sql = "select " + t.getSQLGetFieldsSnippet() +
	      					" from " + t.getSQLTableSnippet() +
	      					"," + SQLUtil.getTableName(toGet) +
	      					" f " +
	      					" where " + t.getSQLTableAbbreviation() + ".ID=f." + fromColName +
	            " and " +
	            "f.ID=?";
	      cachedSQL.put(cachekey, sql);
	    }
	    if(log.isDebugEnabled())
	      log.debug("Using get in table joined sql: " + sql);
	    return new JSQLClassQuery<D>(toGet, sql, key).createContext();
	}
	/**
	 * Get a count of instances of the given class
	 * @param toFind the class to count
	 * @return the number of instances of the given class
	 */
	public static int getObjectCount(Class<?> toFind){
	    try {
			Connection conn = JDBCRepository.openConnection();
		
		    JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(toFind);
		    Statement stmt = conn.createStatement();
		    ResultSet rs = null;
		
		    int count;
		    try {
			    String sql = "select count(id) from " +
			    		m.getSQLTableSnippet();
			    
			    log.debug("Getting count of: " + toFind.getName() + " with: " + sql);
			    rs = stmt.executeQuery(sql);
			    // A result with no row counts as 0.
			    if(!rs.next()) return 0;
		
			    count = rs.getInt(1);
		    }
		    finally {
		    	// The result set, statement and connection are closed even when the query throws.
		    	if(rs!=null) rs.close();
		    	stmt.close();
		    	conn.commit();
		    	conn.close();
		    }
		    return count;
	    }
	    catch (SQLException e) {
			throw new ObjectRepositoryError("SQL Exception getting count of: "+toFind.getName(), e);
		}
	}
	/**
	 * Mehtod for getting a key from the repository using fields other than the ID.  ID is used to cascade, and efficiently pull objects back
	 * out of the persistence cloud.   For example, say we had a user class.  That class is identified by a unique username.  We'd like to
	 * get the key of a user given a certain name.  This call would do that.
	 * @param ofClass
	 * @param uniqueField
	 * @param val
	 * @return
	 */
	public static Object getKey(Class<?> ofClass, String uniqueField, Object val){
	    try {
	    	JSQLClassMapping m = JSQLMappings.getJSQLMappingQuiet(ofClass);
	    	Connection conn = ((JDBCRepository)Repository.getRepository()).createSQLConnection();	    
	    	
		    try {
			    String sql = "select id from " +
			    		m.getTableName() +
			    		" where " +
			    		((JSQLFieldMapping)m.getFieldMapping(uniqueField)).column.name +
			    		"=?";
			    PreparedStatement stmt = conn.prepareStatement(sql);
			    // Integer, Long and String use their matching setter. Any other type is bound as
			    // its string form.
			    if(val instanceof Integer)
			    	stmt.setInt(1, ((Integer)val).intValue());
			    else if (val instanceof Long)
			    	stmt.setLong(1, ((Long)val).longValue());
			    else if (val instanceof String)
			    	stmt.setString(1, (String)val);
			    else {
					log.warn("Fetching unknown field type as String: "+val.getClass().getName());
			    	stmt.setString(1, ""+val);
			    }			    	
			    ResultSet rs = stmt.executeQuery();
			    // Returns null when no row matches. The id is read as an int and returned boxed.
			    if(!rs.next()) return null;
		
			    int key = rs.getInt(1);
			    rs.close();
			    return Integer.valueOf(key);
		    }
		    finally {
		    	// Runs on every exit from the block, including the early null return; closing the
		    	// connection closes its statement and result set.
		    	conn.commit();
		    	conn.close();
		    }
	    }
	    catch (SQLException e) {
			throw new SecurityException("Error removing object: "+ofClass.getName(), e);
		}
	}

}
