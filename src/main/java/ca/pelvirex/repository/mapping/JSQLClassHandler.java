/*
 * Maps persistent objects of one class to one SQL table over JDBC by supplying the
 * statement-building and row-reading steps that PreparedStatementClassHandler calls. Insert,
 * delete and update SQL are built as text from the class's field mappings. The two
 * setStatementValueFromField overloads bind values at numbered positions, and
 * setFieldFromResultSet turns columns back into field values, so each encoding it reads (ordinals
 * for enums, 1/0 for booleans, CSV for arrays, wrapper class names, null for a zero time) has a
 * matching write. A searchable string takes a second "_S" column and a reference may take a
 * hierarchy column, so SQL builders and binders must walk the fields in the same order and skip
 * the same ones. Two static maps are shared by all handlers: the classes whose table check has
 * run, and generated field-based delete SQL.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.java.throwable.NotYetImplementedException;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.DataIntegrityError;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.RepositoryOperation;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.basic.handler.PreparedStatementClassHandler;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.JDBCRepositoryConnection;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.proxy.ComplexFieldPersister;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.sql.schema.SQLDialect;
import ca.pelvirex.sql.schema.TableColumn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * One instance serves one mapped class. The insert and delete SQL are built on first use and kept
 * on the instance. The update SQL is rebuilt on every call because it names only the dirty fields.
 */
public class JSQLClassHandler extends PreparedStatementClassHandler {
    private static final Logger       log = Logger.getLogger(JSQLClassHandler.class);

    private static final Date BEGINNING_OF_TIME = new Date(0l);

    /**
     * Classes whose table check in validate has run. The list is static, so the check runs once
     * per class for the whole JVM, whatever its outcome.
     */
    private static List<Class<?>> initialized = new Vector<Class<?>>();

    private final JSQLClassMapping mapping;

    /**
     * Generated delete-by-fields SQL, keyed by serviced class name and field list and shared by
     * every handler instance.
     */
    private static Map<Object,String> cachedSQL = new ConcurrentHashMap<Object,String>();

    /**
     * Built lazily by createAddStmt and createRemoveStmt, then reused for every later statement
     * from this handler.
     */
    private String addSQL;
    private String deleteSQL;

    private final JSQLMappings mappings;

    /**
     * Field mappings in the order their placeholders appear in the insert SQL. prepForAdd walks
     * this list, so its order defines the parameter positions; a searchable field holds two
     * positions, its column and its "_S" copy.
     */
    private List<JSQLFieldMapping> addCols;

    private transient List<Object> fetching = new ArrayList<Object>();

    /**
     * The mapping must be a JSQLClassMapping, or the cast throws ClassCastException. The mappings
     * registry is fetched once here through JSQLMappings.getInstance.
     */
    public JSQLClassHandler(ClassMapping mapping, JDBCRepositoryConnection conn) {
        super(mapping.getForClass());
        this.mapping = (JSQLClassMapping) mapping;
        this.repoConn = conn;
        this.setHasAddResultSet(true);
        mappings = JSQLMappings.getInstance();
    }

    @Override
    public void init(Connection conn) {
        super.init(conn);
        validate(conn);
    }

    /**
     * When the repository's schema manager reports the mapped table absent, this asks the mappings
     * registry for the package mapping of the class's package; an exception there is logged as a
     * warning and not thrown. The class is recorded in initialized even after a failure, so later
     * calls do not try again.
     */
    private void validate(Connection conn) {
        if (!(initialized.contains(mapping.getForClass()))) {
            if (!((JDBCRepository)Repository.getRepository()).getSchemaManager().exists(mapping.table, conn)) {
                try { mappings.getPackageMapping(mapping.getForClass().getPackage()); }
                catch (Exception me) { log.warn("Error creating mapping for class: " + mapping.getForClassAsString(), me); }
            }
            initialized.add(mapping.getForClass());
        }
    }


    @Override
    protected PersistentObject createInstance(Class<?> classToQuery, ResultSet rs) throws InstantiationException {
        return (PersistentObject) mapping.createInstance();
    }

    @Override
    protected PreparedStatement createAddStmt(Connection conn) throws SQLException {
        if (addSQL == null) {
            addSQL = "insert into "+mapping.table.name+" (";
            int count = 0;
            String params = "";

            // addCols is created only if missing; the loop below appends to it either way, in the
            // same pass as the column list, so the two orders match.
            boolean adding = (addCols == null);
            if (adding)
            	addCols = new ArrayList<JSQLFieldMapping>();

            for (Iterator<FieldMapping> f=mapping.getFieldMappings().iterator() ; f.hasNext() ; ) {
                JSQLFieldMapping curr = (JSQLFieldMapping) f.next();
                if (!curr.getName().toUpperCase().equals("KEY") && !curr.isComplex()) { 
                	TableColumn col = curr.column;
                    if (col != null) {
                        // The comma goes before every column after the first, so the list has no
                        // leading or trailing separator.
                        if (count > 0) {
                            addSQL += ",";
                            params += ",";
                        }

                        addSQL += col.name;
                        params += "?";

                        // A searchable field also fills its "_S" column, which holds the search
                        // form produced when the value is bound.
                        if (curr.isSearchable()) {
                            addSQL += ",";
                            params += ",";
                            addSQL += col.name + "_S";
                            params += "?";
                        }
                        count++;
                        addCols.add(curr);
                    }
                }
            }

            addSQL += ")";
            addSQL += " values ("+params+")";
            
            // With no insertable columns the value list would be empty, so the statement instead
            // inserts only the id column, using the dialect's default value for that column's
            // type; prepForAdd then binds nothing because addCols is empty.
            if (addCols.isEmpty()) {
                SQLDialect dialect = ((JDBCRepository)this.repoConn.getRepository()).getSchemaManager().getDialect();
                String val = dialect.getDefaultValue(mapping.table.getColumnByName("ID").type);
                addSQL = "insert into "+mapping.table.name + " (id) values ("+val+")";
                log.debug("Generated dummy add sql: "+addSQL + ".  Additional values will be added later.");
            }
            else
                log.debug("Generated add sql: "+addSQL);
        }

        try {
		    // A preparation failure is logged with the SQL and rethrown unchanged.
		    return conn.prepareStatement(addSQL);
        }
        catch (SQLException e) { log.error("Error preparing insert sql: "+addSQL); throw e; }
    }

    @Override
    protected void prepForAdd(PreparedStatement stmt, PersistentObject object) throws SQLException, ObjectRepositoryError {
        int pos = 1;
        for (Iterator<JSQLFieldMapping> f=addCols.iterator() ; f.hasNext() ; ) {
            JSQLFieldMapping curr = f.next();

            if (log.isDebugEnabled())
                log.debug("setting param "+pos+" from field: "+curr.getFullName()+" ("+curr.getType()+")");

            if (!curr.getName().toUpperCase().equals("KEY")) {
                TableColumn col = curr.column;
                if (col != null) {
                    try {
                    	if (!curr.isComplex())
                    		pos = setStatementValueFromField(mapping, stmt, curr, object, pos);
                    }
                    catch (SQLException e) { log.error("Error setting field: "+curr.getFullName()+"("+curr.getTypeAsClass().getName()+") col:"+col.name); throw e; }
                }
            }
        }
    }

    @Override
    protected PreparedStatement getKeyForAddedStmt(Connection conn) throws SQLException {
        String sql = "select max(id) from "+mapping.table.name;
        if (log.isDebugEnabled()) 
            log.debug("Getting key with sql: "+sql);
        try {
            return conn.prepareStatement(sql);
        }
        catch (SQLException e) { log.error("Error getting key with sql: "+sql); throw e; }
    }

    @Override
    protected PreparedStatement createRemoveStmt(Connection conn) throws SQLException {
        if (this.deleteSQL == null) {
            deleteSQL = "delete from "+mapping.table.name+" where ID=?";
            log.debug("Generated delete sql: "+deleteSQL);
        }
        
		return conn.prepareStatement(deleteSQL);
    }

    @Override
    protected PreparedStatement createUpdateStmt(PersistentObject obj, Connection conn) throws SQLException {
        String updateSQL = "update "+mapping.table.name+" set ";
        int count = 0;
        
        for (Iterator<FieldMapping> f = mapping.getFieldMappings().iterator() ; f.hasNext() ; ) {
            JSQLFieldMapping curr = (JSQLFieldMapping)f.next();
            if (!curr.getName().toUpperCase().equals("KEY")) {
                TableColumn col = curr.column;
                if (col != null) {
                    boolean doAdd = isDirty(obj,curr.getName());
                    if (doAdd) {
                        if (count > 0) {
                            updateSQL += ",";
                        }
                        updateSQL += col.name+"=?";
                        count++;
                        
                        if (curr.isSearchable()) {
                            updateSQL += ","+col.name+"_S"+"=?";
                            count++;
                        }
                        if (curr.hierarchyColName != null) {
                            updateSQL += ","+curr.hierarchyColName+"=?";
                            count++;
                        }
                    }
                }
            }
        }
        // The key placeholder always comes last, after every assigned column; prepForUpdate binds
        // it at the final position.
        updateSQL += " where ID=?";

        log.debug("Generated update sql: "+updateSQL);
        
        // count grows only when a column is listed, so zero means the SQL has no assignments; the
        // method then returns null and prepares nothing, though the log above still shows the
        // text.
        if (count == 0) {
            return null;
        }

        return conn.prepareStatement(updateSQL);
    }

    /**
     * An object that is not a ComplexFieldPersister has no dirty tracking, so every field counts
     * as dirty and is written.
     */
    private boolean isDirty(PersistentObject obj, String name) {
        if (obj instanceof ComplexFieldPersister)
            return ((ComplexFieldPersister)obj).isDirty(name);
        else
            return true;
    }

    @Override
    protected void prepForUpdate(PreparedStatement stmt, PersistentObject obj) throws SQLException, ObjectRepositoryError {
        int count = 1;
        for (Iterator<FieldMapping> f = mapping.getFieldMappings().iterator() ; f.hasNext() ; ) {
            JSQLFieldMapping curr = (JSQLFieldMapping)f.next();
            if (!curr.getName().toUpperCase().equals("KEY")) {
                TableColumn col = curr.column;
                if ( col != null ) {
                    boolean doAdd = isDirty(obj,curr.getName());
                    if (doAdd) {
                        count = setStatementValueFromField(mapping, stmt, curr, obj, count);
                    }
                }
            }
        }

        // The key must be an Integer. For example, with two dirty single-column fields, positions
        // 1 and 2 take values and the key goes to 3.
        stmt.setInt(count++,(Integer) obj.getKey());
    }

    /**
     * Fetches the object of objClass whose key and version fields equal the arguments. The query
     * runs inside Repository.exec; the operation stores its result in value, and the method
     * returns what exec returns.
     */
    private Object getInstanceOfVersion(Object key, Class<?> objClass, String ver) {
        QueryContext query = JSQLQuery.getObjectByFieldsQuery(objClass, new String[] {"key","version"}, new Object[] {key,ver});
        return Repository.exec(new RepositoryOperation() {
            @Override
            public boolean run(Transaction tx) throws Throwable {
                value = query.getObject(tx);
                return true;
            }
        });
    }

    @Override
    protected boolean populateObjectFrom(Object object, ResultSet rs) throws SQLException,
            ObjectRepositoryError {
        PersistentObject obj = (PersistentObject) object;
        // Fields are visited in mapping order, and the KEY field is recognised by name in any
        // case.
        for (Iterator<FieldMapping> f = mapping.getFieldMappings().iterator() ; f.hasNext() ; ) {
            JSQLFieldMapping curr = (JSQLFieldMapping)f.next();
            if (curr.getName().toUpperCase().equals("KEY")) {

                // getInt yields 0 for SQL NULL, so a null key column becomes key 0.
                Integer key = new Integer(rs.getInt(curr.column.name));
                if (log.isDebugEnabled())
                    log.debug("  key="+key);

                obj.setKey(key);
            }
            else {
                if (curr.column != null && !curr.isCollection() && !curr.isMap() && !curr.isIgnored()) {
                    if (curr.isComplex())
                        log.debug("break");
                    try {
                        setFieldFromResultSet(curr, obj, rs, curr.column.name);
                    }
                    catch (Throwable t) {
                        log.error("Error populating object of class: " + object.getClass().getName() + " with key: " + obj.getKey(),t);
                        return false;
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("skipping setting of: "+curr.getFullName()+" "+(curr.column == null ? "no column " : "")+(curr.isCollection() ? "is collection " : "")+(curr.isComplex() ? "is complex " : "")+(curr.isIgnored() ? "is ignored " : ""));
                    }
                }
            }
        }
        return true;
    }

    @Override
    public PersistentObject getObject(QueryContext context, Connection conn)
            throws ObjectRepositoryException {
        validate(conn);
        return super.getObject(context, conn);
    }
  
    @Override
    public PersistentList getObjects(QueryContext context, PersistentList into, Connection sqlConn) throws ObjectRepositoryError {
        validate(sqlConn);
        return super.getObjects(context, into, sqlConn);
    }
  
    /**
     * Picks a conversion by the field's declared type and returns after the first match; most
     * branches read back what the instance setStatementValueFromField writes. Any failure inside,
     * including the array branch's NotImplementedException, is printed and wrapped in an
     * ObjectRepositoryException naming the field and column. A type that matches no branch and is
     * not complex reaches the exception after the try.
     */
    private void setFieldFromResultSet(JSQLFieldMapping field, PersistentObject obj,
            ResultSet rs, String colname) throws ObjectRepositoryException, SQLException {
        Class<?> type;
        try {
            type = field.getTypeAsClass();
            if (int.class.equals(type) || Integer.class.equals(type)) { 
                // JDBC getInt gives 0 for NULL, so a null column sets an int or Integer field to
                // 0, not null.
                int val = rs.getInt(colname);
                    if (log.isDebugEnabled())
                        log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);
                    field.set(obj,Integer.valueOf(val));
                    return;
            }
            else if (String.class.equals(type)) {
                String val = rs.getString(colname);
                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+(val != null && field.getName().toUpperCase().contains("PASS") ? TextUtil.repeat("*",val.length()) : val));
                field.set(obj, val);
                return;
            }
            else if (Long.class.equals(type) || long.class.equals(type)) {
                long val = rs.getLong(colname);
                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);
                field.set(obj,Long.valueOf(val));
                return;
            }
            else if (Double.class.equals(type) || double.class.equals(type)) {
                double val = rs.getDouble(colname);
                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);
                field.set(obj,Double.valueOf(val));
                return;
            }
            else if (boolean.class.equals(type)) {
                boolean val = rs.getBoolean(colname);
                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);
                field.set(obj, Boolean.valueOf(val));
                return;
            }
            else if (Boolean.class.equals(type)) {
                Boolean val = new Boolean(rs.getBoolean(colname));
                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);
                field.set(obj,val);
                return;
            }
            else if (Date.class.equals(type)) {
                // A time of exactly zero reads as null. This matches the instance writer, which
                // stores NULL for a zero time, and it also covers the epoch timestamp that the
                // static binder writes for a null date.
                Date val = rs.getTimestamp(colname);
                if (val != null && val.getTime() == 0)
                    val = null;

                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);

                field.set(obj,val);
                return;
            }
            else if (Timestamp.class.equals(type)) {
                log.warn("Please use Date instead of Timestamp for field: "+field.getFullName());
                // Unlike the Date branch, a zero time is kept as it is.
                Date val = rs.getTimestamp(colname);

                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);

                field.set(obj,val);
                return;
            }
            else if (File.class.equals(type)) {
                String val = rs.getString(colname);

                if (log.isDebugEnabled())
                    log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+val);

                // A NULL column leaves the field unchanged rather than setting it to null.
                if (val != null)
                    field.set(obj, new File(val));
                return;
            }
            else if (Class.class.equals(type)) {
                // A NULL class column returns early and leaves the field untouched.
                String className = rs.getString(colname);
                if (className == null)
                    return;

                Class<?> classValue;
                try {
                    if (log.isDebugEnabled())
                        log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+className);
                    classValue = Class.forName(className);
                }
                catch (ClassNotFoundException e) {
                    // Class.forName does not resolve primitive names, so "double", "long", "int"
                    // and "char" map to their wrapper classes; for example, a stored "int" sets
                    // Integer.class. Any other unknown name sets the field to null.
                    if (className.equals("double"))
                        classValue = Double.class;
                    else if (className.equals("long"))
                        classValue = Long.class;
                    else if (className.equals("int"))
                        classValue = Integer.class;
                    else if (className.equals("char"))
                        classValue = Character.class;
                    else {
                        log.warn("Bad data, Error resolving class: "+className);
                        classValue = null;
                    }
                }

                field.set(obj,classValue);
                return;
            }
            else if (URL.class.equals(type)) {
                String urlStr = rs.getString(colname);
                if (urlStr != null) {
                    try {
                        if (log.isDebugEnabled())
                            log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+urlStr);
                        field.set(obj,new URL(urlStr));
                    }
                    catch (MalformedURLException e) {
                        // A malformed URL is logged, and the field keeps its current value.
                        log.warn("Malformed URL: "+urlStr+" in field: "+field.getFullName()+" in object id: "+obj.getKey());
                    }
                }
                return;
            }
            else if (InputStream.class.equals(type)) {
                // The bytes are read now: a result set's own stream closes with the result set.
                byte[] bytes = rs.getBytes(colname);
                field.set(obj, bytes == null ? null : new java.io.ByteArrayInputStream(bytes));
                return;
            }
            else if (Reader.class.equals(type)) {
                // The reader wraps the blob's binary stream with the platform default charset,
                // since InputStreamReader is given none.
                Blob blob = rs.getBlob(colname);
                field.set(obj, new BufferedReader(new InputStreamReader(blob.getBinaryStream())));
                return;
            }
            else if (type.isEnum()) {
                // Stored values are ordinals, with -1 for null; a NULL column reads as 0, the
                // first constant. For an enum with three constants, 2 sets the third constant, and
                // 5 logs a warning and sets null. A value below -1 matches neither branch and
                // leaves the field unchanged.
                int pos = rs.getInt(colname);
                if (pos > -1) {
                    // values() is invoked reflectively because the enum type is only known at run
                    // time.
                    Object[] ord = (Object[]) type.getDeclaredMethod("values").invoke(type);
                    if (pos < ord.length)
                        field.set(obj,ord[pos]);
                    else {
                        log.warn("DataIntegrityError: Invalid ordinal: "+pos+" for enumeration: "+type.getClass().getName()+".  Setting to null.");
                        field.getField().set(obj,null);
                    }

                    if (log.isDebugEnabled())
                        log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+(pos < ord.length ? ord[pos] : null));
                }
                else if (pos == -1) {
                    field.getField().set(obj,null);
                    if (log.isDebugEnabled())
                        log.debug("  "+field.getName()+" ("+field.getTypeAsClass().getName()+")="+null);
                }
                return;
            }
            else if (type.isArray()) {
                // byte[] is read from a blob and copied whole; a NULL blob leaves the field
                // unchanged.
                if (type.equals(byte[].class)) {
                    Blob blob = rs.getBlob(colname);
                    if (blob != null) {
                        byte[] val = blob.getBytes(1, (int) blob.length());
                        field.set(obj, val);
                    }
                }
                else {
                    // Other arrays are stored as one CSV string. TextUtil.csvToArray splits it,
                    // and each element is parsed for the numeric types. An element that does not
                    // parse throws NumberFormatException, which the outer catch wraps. Boxed
                    // arrays are built from the parsed primitives, so they hold no null elements.
                    String val = rs.getString(colname);
    
                    String[] vals = TextUtil.csvToArray(val);
                    if (type.equals(Integer[].class) || type.equals(int[].class)) {
                        int[] intvals = new int[vals.length];
                        for (int i=0 ; i < vals.length ; i++)
                            intvals[i] = Integer.parseInt(vals[i]);
    
                        field.set(obj, type.equals(int[].class) ? intvals : Arrays.stream(intvals).boxed().toArray(Integer[]::new));
                    }
                    else if (type.equals(Long[].class) || type.equals(long[].class)) {
                        long[] longvals = new long[vals.length];
                        for (int i=0 ; i < vals.length ; i++)
                            longvals[i] = Long.parseLong(vals[i]);
    
                        field.set(obj, type.equals(long[].class) ? longvals : Arrays.stream(longvals).boxed().toArray(Long[]::new));
                    }
                    else if (type.equals(Double[].class) || type.equals(double[].class)) {
                        double[] dblvals = new double[vals.length];
                        for (int i=0 ; i < vals.length ; i++)
                            dblvals[i] = Double.parseDouble(vals[i]);
    
                        field.set(obj, type.equals(double[].class) ? dblvals : Arrays.stream(dblvals).boxed().toArray(Double[]::new));
                    }
                    else if (type.equals(String[].class)) {
                        field.set(obj, vals);
                    }
                    else {
                        // Other component types are rejected; the catch below wraps this throw as
                        // well.
                        throw new NotImplementedException("Storage of "+type.getName()+"[] from csv string not supported.");
                    }
                }
                return;
            }
            else if (field.isComplex()) {
                if (field.getName().contains("author"))
                    log.debug("break");
    
                // A reference is stored as the target's key in its own column, plus a class name
                // in the column named from the Java field's column name with "_CLASS". Key -1
                // means no reference and sets nothing. Only the key and class reach the holder,
                // through onLoadFieldKey; the target object itself is not read here.
                String classNameCol = SQLUtil.getColumnName(field.getField().getName())+"_CLASS";
                int key = rs.getInt(colname);
                String className = rs.getString(classNameCol);
                if (key != -1) {
                    try {
                        Class<?> ofClass;
                        // A NULL class column falls back to the declared field type; otherwise the
                        // class is loaded through this handler's class loader.
                        if (className == null)
                            ofClass = field.getTypeAsClass();
                        else
                            ofClass = this.getClass().getClassLoader().loadClass(className);
    
                        // A holder that is not a ComplexFieldPersister cannot take the key, and
                        // the RuntimeException thrown then is wrapped by the outer catch into
                        // ObjectRepositoryException.
                        if (obj instanceof ComplexFieldPersister) {
                            ComplexFieldPersister asCFP = (ComplexFieldPersister) obj;
                            asCFP.onLoadFieldKey(field.getName(),key,ofClass);
                        }
                        else {
                            throw new RuntimeException("Expected the holder object to be a ComplexFieldPersister");
                        }
    
                    }
                    catch (ClassNotFoundException e) {
                        // A stored class name that no longer loads is logged and the field is
                        // skipped, so the rest of the row is still read.
                        log.warn("Stale class: "+className+" found for field: "+field.getName()+" in "+obj.getResolvedClass().getName()+":"+obj.getKey()+".  Not populating.");
                    }
                }
                return;
            }
        }
        catch (Throwable t) {
        	// The whole chain is printed to standard error before being wrapped.
        	t.printStackTrace(System.err);
            throw new ObjectRepositoryException("Error setting field"+
                    "\n"+"field: "+mapping.getForClass().getName()+"."+(field != null ? field.getName() : "null field")+
                    "\n"+"pos:"+colname+
                    "\n"+"msg: "+t.getMessage()
                , t);
        }
        // Reached only when no branch above matched, since every branch returns.
        throw new NotImplementedException("Could not get value" +
                "\n" + "field: " + mapping.getForClass().getName() + "." + field.getName() +
                "\n" + "pos:" + colname +
                "\n" + "of type: " + type.getName());
    }

    /**
     * Binds one field of src at fieldCount and returns the position after the last one it used.
     * That is usually fieldCount + 1, but fieldCount + 2 for a searchable string or a reference
     * with a hierarchy column; for example, a searchable string at 3 fills 3 and 4 and returns 5.
     * ObjectRepositoryError passes through; any other exception, SQLException included, is logged
     * and rethrown as a RuntimeException.
     */
    private int setStatementValueFromField(JSQLClassMapping mapping, PreparedStatement stmt,
    		JSQLFieldMapping curr, PersistentObject src, int fieldCount) throws SQLException, ObjectRepositoryError {
        try {
        	Class<?> type = curr.getTypeAsClass();

            // A primitive int uses the mapping's int getter, since it can never be null.
            if (int.class.equals(type)) {
        		int val = curr.getInt(src);
                stmt.setInt(fieldCount,val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (Integer.class.equals(type)) {
                // A null Integer is written as SQL NULL.
                Integer val = (Integer)curr.get(src);
                stmt.setObject(fieldCount,val,Types.INTEGER);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (Date.class.equals(type) || Timestamp.class.equals(type)) {
                Date date = (Date)curr.get(src);
                long time = 0;
                if (date != null)
                    time = date.getTime();
                // A time of zero (a null date or the epoch itself) is written as SQL NULL, so
                // reading it back gives null; for example, new Date(0) round-trips to null.
                // Dates before 1970 are written as they are.
                Timestamp val = null;
                if (time != 0)
                    val = new Timestamp(time);
                stmt.setTimestamp(fieldCount, val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (String.class.equals(type)) {
                String str;
                try { str = (String) curr.get(src); }
                catch (ClassCastException e) { throw e; }
                // A string longer than the mapping's length is cut to that length, and a length of
                // -1 skips the check. With a limit of 10, a 15-character value keeps its first 10
                // characters. The cut value also feeds the searchable copy.
                if (curr.getStringLength() != -1 && (str!=null && curr != null) && (str.length() > curr.getStringLength())) {
                    log.warn("Truncating string due to longer than db string length of: "+curr.getStringLength()+" for fileld: "+curr.getFullName());
                    str = str.substring(0,curr.getStringLength());
                }

                stmt.setString(fieldCount,str);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+str+" ("+type.getName()+" from "+curr.getFullName()+")");
                }

                // The searchable copy is upper-cased. A value starting with "THE " has those four
                // characters dropped and ", THE" appended. A null string is bound as null in
                // both columns.
                if (curr.isSearchable()) {
                    if (str != null) {
                        str = str.toUpperCase();
                        if (str.startsWith("THE ")) {
                            str = str.substring(4) + ", THE";
                        }
                    }
                    // The searchable copy takes the next position, which is why the return value
                    // can be fieldCount + 2. For example, "The Lake" is stored as "LAKE, THE".
                    fieldCount++;
                	
                    stmt.setString(fieldCount,str);
                    if (log.isDebugEnabled()) {
                        log.debug("set param["+fieldCount+"]: "+str+" ("+type.getName()+" from "+curr.getFullName()+")");
                    }
                }
            }
            else if (Long.class.equals(type) || long.class.equals(type)) {
                long val = curr.getLong(src);
                stmt.setLong(fieldCount,val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (InputStream.class.equals(type)) {
                // The stream is handed to the driver as it is, with no length given.
                InputStream val = (InputStream)curr.get(src);
                stmt.setBinaryStream(fieldCount, val);
            }
            else if (Double.class.equals(type) || double.class.equals(type)) {
                double val = curr.getDouble(src);
                stmt.setDouble(fieldCount,val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
                // Booleans are stored as 1 or 0, and the reader takes them back with getBoolean.
                int val = curr.getBoolean(src) ? 1 : 0;
                stmt.setInt(fieldCount,val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (Class.class.equals(type)) {
                Class<?> currClass = (Class<?>)curr.get(src);
                // int, double, long and char are stored by wrapper name, so int.class is written
                // as "java.lang.Integer" and reads back as Integer.class, not int.class.
                if (currClass != null && currClass.isPrimitive()) {
                    if (currClass.equals(int.class))
                        currClass = Integer.class;
                    else if (currClass.equals(double.class))
                        currClass = Double.class;
                    else if (currClass.equals(long.class))
                        currClass = Long.class;
                    else if (currClass.equals(char.class))
                        currClass = Character.class;
                }
                String val=null;
                if (currClass != null)
                    val = currClass.getName();
                stmt.setString(fieldCount,val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (File.class.equals(type)) {
                File f = (File)curr.get(src);
                String val = null;
                // A File is stored as its absolute path, so a relative path is resolved against
                // the working directory at write time.
                if (f != null)
                    val = f.getAbsolutePath();
                stmt.setString(fieldCount,val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (URL.class.equals(type)) {
                URL url = (URL)curr.get(src);
                // A URL is stored through its string form, and the reader rebuilds it with new
                // URL.
                String val = (url == null ? null : ""+url);
                stmt.setString(fieldCount,val);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                }
            }
            else if (type.isEnum()) {
                // The value's index in values() is its ordinal; null is written as -1, which the
                // reader turns back into null.
                Object val = curr.get(src);
                if (val != null) {
                    Object[] vals = (Object[]) val.getClass().getDeclaredMethod("values").invoke(val);
                    int idx = -1;
                    for (int i=0 ; i < vals.length ; i++) {
                        if (vals[i].equals(val)) {
                            idx = i;
                            break;
                        }
                    }
                    stmt.setInt(fieldCount,idx);
                    if (log.isDebugEnabled()) {
                        log.debug("set param["+fieldCount+"]: "+val+" ("+type.getName()+" from "+curr.getFullName()+")");
                    }
                }
                else {
                    stmt.setInt(fieldCount,-1);
                }
            }
            else if (type.isArray()) {
                // byte[] is bound directly with setBytes; other arrays become one string through
                // TextUtil.arrayToString and are read back through csvToArray.
                if (type.equals(byte[].class)) {
                    byte[] bytes = (byte[]) curr.get(src);
                    stmt.setBytes(fieldCount, bytes);
                }
                else {
                    type = type.getComponentType();
                    String val;

                    if (type.equals(int.class)) {
                        int[] vals = (int[]) curr.get(src);
                        val = TextUtil.arrayToString(vals);
                    }
                    else if (type.equals(long.class)) {
                        long[] vals = (long[]) curr.get(src);
                        val = TextUtil.arrayToString(vals);
                    }
                    else if (type.equals(double.class)) {
                        double[] vals = (double[]) curr.get(src);
                        val = TextUtil.arrayToString(vals);
                    }
                    // Integer[], Long[] and Double[] are object arrays, written like String[].
                    else if (type.equals(String.class) || type.equals(Integer.class) || type.equals(Long.class) || type.equals(Double.class)) {
                        val = TextUtil.arrayToString((Object[]) curr.get(src));
                    }
                    else
                        throw new NotImplementedException("Set of csv string from "+type.getName()+"[] not supported.");

                    stmt.setString(fieldCount, val);
                }
            }
            else {
                // Any other type is treated as a reference. The column gets the referenced
                // PersistentObject's key, or -1 when the value is null or not a PersistentObject.
                Object obj = curr.get(src);
                PersistentObject asPO = null;
                if (obj instanceof PersistentObject)
                    asPO = (PersistentObject) obj;
                Integer key = -1;
                if (asPO != null) {
                    key = (Integer) asPO.getKey();
                    if (key == null) {
                        Connection conn = stmt.getConnection();

                        // persist the referenced object first, on the statement's connection
                        JDBCTransaction tx = new JDBCTransaction(repoConn,conn);
                        asPO.update(tx);
                        // The key is read again after the update; if it is still null,
                        // DataIntegrityError stops the bind.
                        key = (Integer) asPO.getKey();
                        if (key == null) {
                            String msg = "Persist "+curr.getFullName()+" before persisting "+curr.getOwner().getForClass().getName()+".  Tried to persist, but wasn't??";
                            log.warn(msg);
                            throw new DataIntegrityError(msg);
                        }
                    }
                }

                stmt.setInt(fieldCount, key);
                if (log.isDebugEnabled()) {
                    log.debug("set param["+fieldCount+"]: "+key+" ("+type.getName()+" from "+curr.getFullName()+")");
                }

                // A hierarchy column takes the next position and stores the target's resolved
                // class name, or null when there is no target.
                if (curr.hierarchyColName != null) {
                    String str = null;
                    if (asPO != null)
                        str = asPO.getResolvedClass().getName();

                    fieldCount++;

                    stmt.setString(fieldCount,str);
                    if (log.isDebugEnabled()) {
                        log.debug("set hierarchy param["+fieldCount+"]: "+str+" ("+type.getName()+" from "+curr.getFullName()+")");
                    }
                }
            }
        }
        catch (ObjectRepositoryError e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Unexpected error", e);
            throw new RuntimeException("Unexpected error", e);
        }

        return fieldCount + 1;
    }

    @Override
    public boolean remove(PersistentObject object, Connection conn) throws ObjectRepositoryError {
        for (JSQLFieldMapping curr : mapping.getJSQLFieldMappings()) {
            if (curr.isCollection()) {
                if (curr.isDependant()) {
                    try {
                        Collection<?> coll = (Collection<?>) curr.get(object);
                        for (Object val : coll) 
                            Repo.remove(val);
                    }
                    catch (Exception e) { e.printStackTrace(); } 
                }
                // Link rows are deleted when the element type differs from this class and the join
                // column is ID. The join table's name comes from both classes, and its rows point
                // back through a column named from this table plus "_ID"; for table T and key 7
                // the SQL is "delete from J where T_ID=7". The key is placed in the SQL text, not
                // bound, and the delete is committed at once.
                if (!curr.getTypeAsClass().equals(servicedClass) && curr.joinColumnName != null && curr.joinColumnName.equals("ID")) {
                    String joinTable = SQLUtil.getJoinTableName(curr.getTypeAsClass(), this.servicedClass);
                    String sql = "delete from "+joinTable+" where "+mapping.table.name+"_ID="+object.getKey();
                    log.debug("Executing sql: "+sql);
                    try {
                        PreparedStatement stmt = conn.prepareStatement(sql);
                        try { stmt.executeUpdate(); }
                        finally { stmt.close(); }
                        conn.commit();
                    }
                    catch (SQLException e) { throw new ObjectRepositoryError("Error removing link", e); }
                }
            }
            else if (curr.isMap()) {
                if (curr.isDependant()) {
                    try {
                        Map<?,?> map = (Map<?,?>) curr.get(object);
                        for (Object key : map.keySet()) {
                            Repo.remove(map.get(key));
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); } 
                }

                throw new NotYetImplementedException("Removal of map holder not yet supported");
            }
            else if (curr.isDependant()) {
                try {
                    Object val = curr.get(object);
                    Repo.remove(val);
                }
                catch (Exception e) {  } 
            }
        }

        return super.remove(object, conn);
    }

    @Override
	public void removeAll(Class<?> c, Connection conn) throws ObjectRepositoryError {
        try {
            String sql = "delete from "+mapping.table.name;
            PreparedStatement stmt = conn.prepareStatement(sql);
            try { stmt.executeUpdate(); }
            finally { stmt.close(); }
            conn.commit();
        }
        catch (SQLSyntaxErrorException e) {
            log.debug("Not removing "+mapping.table.name+" as it does not exist.");
        }
        catch (SQLException e) { throw new ObjectRepositoryError("Error removing all",e); }
   }

   /**
    * Deletes the rows whose listed fields equal the given raw values, with objects[i] paired to
    * fields[i], so objects needs at least as many entries as fields. Nothing is committed here.
    */
   protected void remove(
   	    Connection conn,
        String[] fields,
        Object[] objects) throws ObjectRepositoryException {
        // The cache key depends only on the class and field names, so every handler for the class
        // reuses one SQL string for the same field list.
        Object cachekey = "getByKeyQuery:"+servicedClass.getName()+"|"+TextUtil.arrayToCSV(fields);
        String sql = cachedSQL.get(cachekey);
        if (sql == null) {
            // No table alias: MySQL and MariaDB take none in a single-table delete.
            sql = "delete from "+mapping.table.name;

            // With no fields, the statement deletes every row of the table. The conditions use the
            // fields' columns (a searchable one's "_S" column) and are joined with "and".
            if (fields != null) {
                sql += "  where ";
                // For example, fields name (searchable, column N) and age (column A) give "delete
                // from T  where N_S=? and A=?".
                for (int i=0 ; i < fields.length ;  i++) {
                    JSQLFieldMapping f = (JSQLFieldMapping) mapping.getFieldMapping(fields[i]);

                    // A searchable field is compared by its search form, which the binding gives.
                    if (f.column != null)
                        sql += f.column.name+(f.isSearchable() ? "_S" : "")+"=?";
                    else
                        throw new NotImplementedException("Could not fetch object via column of type: "+f.getType()+".  Only direct columns currently supported.");


                    if (i+1 < fields.length) {
                        sql += " and ";
                    }
                }
            }
            cachedSQL.put(cachekey, sql);

            log.debug("Generated delete sql:"+sql);
        }
        
        try {
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                if (fields != null) {
                    for (int i=0 ; i < fields.length ; i++) {
                        JSQLFieldMapping f = (JSQLFieldMapping) mapping.getFieldMapping(fields[i]);
                        Object curr = objects[i];
                        // curr is typed Object, so this call resolves to the static overload,
                        // which binds a bare value instead of reading a field from a holder.
                        // Positions are i+1 because each field takes exactly one placeholder here.
                        setStatementValueFromField(mapping, stmt, f, curr, i+1);
                    }
                }

                stmt.executeUpdate();
            }
            finally { stmt.close(); }
        }
        catch (SQLException e) {
            log.error("Error executing sql: "+sql, e);
            throw new ObjectRepositoryException("Error deleting objects with sql:"+sql,e);
        }        
    }

    /**
     * Binds a bare value at one position for the field-based delete and returns nothing. It
     * differs from the instance overload in three ways: a null date binds a timestamp of time zero
     * instead of NULL, a searchable string is bound only in its search form, and an unsaved
     * referenced object binds -1 with warnings instead of being saved. Types with no branch of
     * their own, such as File and arrays, go to the reference branch, which throws unless the type
     * implements PersistentObject.
     */
    private static void setStatementValueFromField(JSQLClassMapping mapping, PreparedStatement stmt, JSQLFieldMapping curr, Object value, int fieldCount) throws SQLException, ObjectRepositoryException {
        try {
            Class type = curr.getTypeAsClass();

            if (int.class.equals(type)) {
                // A null value for int or Integer fails unboxing with NullPointerException, which
                // the last catch wraps in ObjectRepositoryException.
                stmt.setInt(fieldCount,(Integer) value);
            }
            else if (Integer.class.equals(type)) {
                stmt.setInt(fieldCount,(Integer) value);
            }
            else if (Date.class.equals(type)) {
                Date date = (Date)value;
                long time = 0;
                if (date != null)
                    time = date.getTime();
                stmt.setTimestamp(fieldCount, new Timestamp(time));
            }
            else if (String.class.equals(type)) {
                String val = (String) value;
                if (curr.isSearchable() && val != null) {
                    val = val.toUpperCase();
                    if (val.startsWith("THE ")) {
                        val = val.substring(4) + ", THE";
                    }
                }
                stmt.setString(fieldCount,val);
            }
            else if (Long.class.equals(type) || long.class.equals(type)) {
                stmt.setLong(fieldCount,(Long) value);
            }
            else if (Double.class.equals(type)) {
                stmt.setDouble(fieldCount,(Double) value);
            }
            else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
                stmt.setInt(fieldCount,((Boolean) value).booleanValue() ? 1 : 0);
            }
            else if (Class.class.equals(type)) {
                stmt.setString(fieldCount,((Class<?>) value).getName());
            }
            else if (URL.class.equals(type)) {
                stmt.setString(fieldCount,value == null ? null : ""+value);
            }
            else if (type.isEnum()) {
                int idx = -1;
                // The enum's ordinal() is called reflectively; null binds -1, the same encoding
                // the writer uses.
                if (value != null)
                    idx = (Integer) value.getClass().getDeclaredMethod("ordinal").invoke(value);
                stmt.setInt(fieldCount,idx);
            }
            else {
                ReflectionCache cache = ReflectionCache.getCache(type);
                // ReflectionCache decides from the declared field type whether it is a
                // PersistentObject type.
                if (cache.eventuallyImplements(PersistentObject.class)) {
                    Integer key = -1;
                    PersistentObject obj = (PersistentObject)value;
                    if (obj == null) {
                        if (log.isDebugEnabled())
                            log.debug("No value for field: "+curr.getOwner().getForClass()+"."+curr.getName());
                    }
                    else {
                        key = (Integer) obj.getKey();
                        if (key == null) {
                            log.warn("Attempted to persist a link to an unpersisted object.");
                            log.warn("The value in field: "+curr.getName()+" of type: "+type.getName()+" should be persisted before\n"+
                                     " its container ("+curr.getOwner().getForClass().getName()+" are persisted.");

                            if (log.isDebugEnabled())
                                log.debug("here", new RuntimeException("Here."));
                            else
                                log.info("Turn on debug for location information.");

                            key = -1;
                        }
                    }
                    stmt.setInt(fieldCount, key);
                    return;
                }
                else
                    throw new ObjectRepositoryException("Only PersistentObjects are allowed for complex fields.\n"+mapping.getForClassAsString()+"."+curr.getName()+" is a "+type.getName());
            }
        }
        catch (ObjectRepositoryException e) {
            throw e;
        }
        catch (IllegalArgumentException e) {
            throw new ObjectRepositoryException("Error setting field: "+mapping.getForClass().getName()+"."+curr.getName(), e);
        }
        catch (Throwable e) {
            throw new ObjectRepositoryException("Error setting field: "+mapping.getForClass().getName()+"."+curr.getName(), e);
        }
    }
}
