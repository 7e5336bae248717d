/*
 * Persists mapped objects through stored procedures whose names are derived from class and field
 * names, so a class needs no handler code of its own. Each operation looks up the class's
 * ClassMapping, builds an "EXECUTE PROCEDURE" statement with one parameter slot per bound field,
 * binds the field values in mapping order through setStatementField, and executes it. Add reads
 * the generated key back from the first column of the procedure's result. Names come from
 * getShortName and formatName, which turn camel case into upper-case underscore form and then
 * apply the shared static table of reserved-word replacements. Each statement is closed after use,
 * and none of these methods commits.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.mapping.MappingException;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.util.PersistentObjectImpl;
import ca.pelvirex.xml.mapping.XMLMappings;

import java.io.InvalidClassException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class PreparedStatementObjectHandler extends ClassHandlerImpl implements ObjectHandler {

    /**
     * Shared by every instance through the static methods. A key starting with "*" is a suffix
     * pattern, and any other key must match the whole formatted name; being a HashMap, its entries
     * are tried in no fixed order.
     */
    private static Map<String, String> replacementsForReserved = new HashMap<String, String>();
    static {
        addReservedWordReplacement("ROLE", "ROLES");
        addReservedWordReplacement("USER", "USERS");
        addReservedWordReplacement("PASSWORD", "PASS");
        addReservedWordReplacement("*_KEY", "*_ID");
    }

    /**
     * Affects every name formatted afterwards, including names for handlers that already exist.
     * Putting the same reserved word again overwrites its earlier replacement.
     */
    public static void addReservedWordReplacement(String reserved, String replacement) {
        replacementsForReserved.put(reserved, replacement);
    }

    private static final Logger log = Logger.getLogger(PreparedStatementObjectHandler.class);

    @Override
    public Collection getHandledClasses() {
        throw new NotImplementedException("getHandledClasses not implemented.");
    }

    @Override
    public void init(Connection conn) throws InstantiationException {

    }

    @Override
    protected boolean doRemove(PersistentObject object, Connection conn) throws ObjectRepositoryError {
        try {
            ClassMapping mapping = getClassMappingFor(object);

            // The delete procedure takes only the key, so the statement has a single slot.
            PreparedStatement stmt = createRemoveStatement(object, mapping, conn);
            try {
                // The key must be a non-null Integer, or the cast or unboxing throws before
                // anything executes; the finally block still closes the statement when execute
                // fails.
                stmt.setInt(1, (Integer) object.getKey());
                stmt.execute();
            } finally {
                stmt.close();
            }
            return true;
        } catch (SQLException e) {
            throw new ObjectRepositoryError("SQLException removing: " + object, e);
        }
    }

    @Override
    public void removeAll(Class<?> c, Connection conn) {

    }

    @Override
    protected boolean populateObjectFrom(Object o, ResultSet rs) throws SQLException {
        throw new NotImplementedException();
    }

    /**
     * Turns the InvalidClassException that XMLMappings throws for an unmapped class into an
     * ObjectRepositoryError. Callers therefore fail before any statement is prepared.
     */
    public ClassMapping getClassMappingFor(PersistentObject object) throws ObjectRepositoryError {
        ClassMapping mapping;
        try {
            mapping = XMLMappings.getInstance().getClassMapping(object.getClass());
        } catch (InvalidClassException e) {
            throw new ObjectRepositoryError("No mapping was defined for the class: "
                + object.getClass()
                + " and it therefore cannot be auto-persisted.  Define a mapping using the MappingFactory or add a custom ObjectHandler to the repository.",
                e);
        }
        return mapping;
    }

    /**
     * For a class named UserImpl the short name is "User", and the statement becomes "EXECUTE
     * PROCEDURE DELETE_USER(?)"; no replacement applies, because "DELETE_USER" is not a whole-name
     * match for "USER".
     */
    protected PreparedStatement createRemoveStatement(PersistentObject object, ClassMapping mapping, Connection conn) throws SQLException {
        String procName = this.createDeleteProcedureName(mapping.getForClass());
        String sql = "EXECUTE PROCEDURE " + procName + "(?)";
        log.debug("Returning proc: " + sql);
        return conn.prepareStatement(sql);
    }

    /**
     * A failure in the field accessor is wrapped in ObjectRepositoryError together with the field
     * name. An SQLException from binding passes through unchanged.
     */
    protected static void setStatementField(PersistentObject object, FieldMapping currField, PreparedStatement stmt, int pos) throws SQLException,
            ObjectRepositoryError {
        Object value = null;
        try {
            value = currField.get(object);
            setStatementField(value, stmt, pos);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new ObjectRepositoryError("Error getting value from field: " + currField.getName(), e);
        }
    }

    /**
     * The setter is chosen by the runtime class of the value, not by the field's declared type. It
     * tests with equals, so subclasses fall through to setObject, and a null value goes to
     * setObject as null. A Boolean is stored as 1 or 0, the form
     * setInstanceFieldFromResultSetField reads back.
     */
    private static void setStatementField(Object value, PreparedStatement stmt, int pos) throws SQLException {
        Class<?> fieldType = value == null ? Object.class : value.getClass();

        if (fieldType.equals(String.class)) {
            stmt.setString(pos, (String) value);
        } else if (fieldType.equals(Integer.class)) {
            stmt.setInt(pos, (Integer) value);
        } else if (fieldType.equals(Long.class)) {
            stmt.setLong(pos, (Long) value);
        } else if (fieldType.equals(Boolean.class)) {
            stmt.setInt(pos, (Boolean) value ? 1 : 0);
        } else {
            stmt.setObject(pos, value);
        }

    }

    /**
     * The column is read by the formatted field name from createFieldName, and the getter is
     * chosen by the field's declared type. Because getInt and getLong return 0 for SQL NULL, a
     * NULL in an Integer, Long or Boolean column arrives as 0, 0 or false, not as null.
     */
    protected void setInstanceFieldFromResultSetField(PersistentObject instance, FieldMapping currField, ResultSet rs, String rsFieldName) throws SQLException,
            MappingException, ObjectRepositoryException {
        Object value = null;
        String fieldName = createFieldName(currField);
        if (currField.getType().equals(Integer.class)) {
            value = new Integer(rs.getInt(fieldName));
        } else if (currField.getType().equals(Long.class)) {
            value = new Long(rs.getLong(fieldName));
        } else if (currField.getType().equals(String.class)) {
            value = rs.getString(fieldName);
        } else if (currField.getType().equals(Boolean.class)) {
            value = new Boolean(rs.getInt(fieldName) == 1);
        } else {
            value = rs.getObject(fieldName);
        }
        try {
            currField.set(instance, value);
        } catch (Exception e) {
            throw new ObjectRepositoryException("Error setting field:" + currField.getName(), e);
        }

    }

    /**
     * One slot for every non-collection field, the key included, in mapping order. doUpdate binds
     * the key first and then skips the field named "key", so the counts agree when the mapping
     * holds exactly one non-collection field of that name. For fields key, name and roles (a
     * collection) the call is "(?,?)", and debugSQL logs it as "(?key,?name)".
     */
    protected PreparedStatement createUpdateStatement(PersistentObject object, ClassMapping mapping, Connection conn) throws SQLException {
        String paramSlots = "";
        String debugSQL = "";
        Iterator<FieldMapping> i = mapping.getFieldMappings().iterator();
        while (i.hasNext()) {
            FieldMapping fMap = i.next();
            if (!fMap.isCollection()) {
                // A comma goes before every slot but the first, whatever fields follow.
                if (!paramSlots.isEmpty()) {
                    paramSlots += ",";
                    debugSQL += ",";
                }
                debugSQL += "?" + fMap.getName();
                paramSlots += "?";
            }
        }
        String procName = this.createModifyProcedureName(mapping.getForClass());
        String sql = "EXECUTE PROCEDURE " + procName;
        log.debug("Returning procedure: " + sql + "(" + debugSQL + ")");
        return conn.prepareStatement(sql + "(" + paramSlots + ")");
    }

    /**
     * Skips the key and collection fields, the same filter and order doAdd uses when binding. For
     * UserImpl with fields key, name and active, the statement is "EXECUTE PROCEDURE
     * ADD_USER(?,?)".
     */
    protected PreparedStatement createAddStatement(PersistentObject object, ClassMapping mapping, Connection conn) throws SQLException {
        String paramSlots = "";
        Iterator<FieldMapping> i = mapping.getFieldMappings().iterator();
        while (i.hasNext()) {
            FieldMapping curr = i.next();
            if (!curr.getName().equals("key")) {
                if (!curr.isCollection()) {
                    if (!paramSlots.isEmpty()) {
                        paramSlots += ",";
                    }
                    paramSlots += "?";
                    log.debug("added slot for: " + curr.getName());
                }
            }
        }
        String procName = this.createAddProcedureName(mapping.getForClass());
        String sql = "EXECUTE PROCEDURE " + procName + "(" + paramSlots + ")";
        log.debug("Creating procedure: " + sql);
        return conn.prepareStatement(sql);
    }

    /**
     * Accepts only PersistentObjectImpl or its subclasses; any other class gets an
     * ObjectRepositoryException naming the required base class.
     */
    private void validate(Class<?> toValidate) throws ObjectRepositoryException {
        if (!PersistentObjectImpl.class.isAssignableFrom(toValidate)) {
            throw new ObjectRepositoryException("Class: " + toValidate + " must descend from: " + PersistentObjectImpl.class.getName() + " in order to be persisted.");
        }
    }

    /**
     * Queries use the table name, so UserImpl resolves to "USERS" through the reserved-word table.
     */
    @Override
    protected String getQueryResourceName(Class<?> forClass) {
        return createTableName(forClass);
    }

    @Override
    protected void doUpdate(Connection conn, PersistentObject object) throws SQLException, ObjectRepositoryError {
        ClassMapping mapping = getClassMappingFor(object);
        int pos = 1;

        String updateParams = "";
        // Checked before the statement is prepared, so an object that was never added fails
        // without touching the database.
        if (object.getKey() == null) {
            throw new ObjectRepositoryError("Could not update object without a key: " + object);
        }
        PreparedStatement stmt = createUpdateStatement(object, mapping, conn);
        try {
            // The key always takes slot 1, whatever its position in the mapping; the fields that
            // follow take slots 2 onward.
            stmt.setInt(pos++, (Integer) object.getKey());
            updateParams += "key->" + object.getKey();
            Collection<FieldMapping> mappings = mapping.getFieldMappings();
            // updateParams is used only for the debug log and plays no part in the statement.
            if (mappings.size() > 1) {
                updateParams += ", ";
            }
            Iterator<FieldMapping> i = mappings.iterator();
            while (i.hasNext()) {
                FieldMapping currField = i.next();
                if (!currField.getName().equals("key")) {
                    if (!currField.isCollection()) {
                        try {
                            Object value = currField.get(object);
                            setStatementField(value, stmt, pos++);
                            updateParams += currField.getName() + "->" + value;
                        } catch (SQLException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new ObjectRepositoryError("Error setting query field: " + currField.getName(), e);
                        }
                        if (i.hasNext()) {
                            updateParams += ", ";
                        }
                    }
                }
            }
            log.debug("Set params: " + updateParams);
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    @Override
    protected void doAdd(Connection conn, PersistentObject object) throws SQLException, ObjectRepositoryError {
        try {
            ClassMapping mapping = getClassMappingFor(object);
            PreparedStatement stmt = createAddStatement(object, mapping, conn);
            try {
                int pos = 1;

                Iterator<FieldMapping> i = mapping.getFieldMappings().iterator();
                while (i.hasNext()) {
                    FieldMapping currField = i.next();
                    if (!currField.getName().equals("key")) {
                        if (!currField.isCollection()) {
                            setStatementField(object, currField, stmt, pos++);
                        }
                    }
                }
                // The add procedure must return a row whose first column is the new key. With no
                // row the object stays keyless and an error is thrown; the cast assumes the object
                // is a PersistentObjectImpl.
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    ((PersistentObjectImpl) object).setKey(rs.getObject(1));
                } else {
                    throw new ObjectRepositoryError("Expected key for added object: " + object.getClass().getName());
                }
            } finally {
                // Closing the statement closes its result set too.
                stmt.close();
            }
        } catch (SQLException e) {
            throw new ObjectRepositoryError("SQLException removing: " + object, e);
        }
    }

    @Override
    public ClassHandler getClassHandler(Class<?> forClass, Connection conn) throws NoSuchHandlerError {
        throw new RuntimeException("not implemented");
    }

    /**
     * "ca.x.UserImpl" becomes "UserImpl" after the last dot, then "User". The "IMPL" test ignores
     * case, so a suffix spelled "impl" is dropped as well.
     */
    public static String getShortName(Class<?> forClass) {
        String shortName = forClass.getName();
        if (shortName.lastIndexOf(".") > -1) {
            shortName = shortName.substring(shortName.lastIndexOf(".") + 1);
        }
        if (shortName.toUpperCase().endsWith("IMPL")) {
            shortName = shortName.substring(0, shortName.length() - 4);
        }
        return shortName;
    }

    public String createTableName(Class<?> ofClass) {
        return formatName(getShortName(ofClass));
    }

    public String createDeleteProcedureName(Class<?> ofClass) {
        return formatName("Delete" + getShortName(ofClass));
    }

    public String createModifyProcedureName(Class<?> ofClass) {
        return formatName("Modify" + getShortName(ofClass));
    }

    public String createAddProcedureName(Class<?> ofClass) {
        return formatName("Add" + getShortName(ofClass));
    }

    public String createGetObjectProcedureName(Class<?> forClass) {
        return formatName("Get" + getShortName(forClass));
    }

    public String createGetAllObjectsProcedureName(Class<?> forClass) {
        return formatName("GetAll" + getShortName(forClass));
    }

    /**
     * "AddUserRole" becomes "ADD_USER_ROLE". Any character that equals its own upper case, digits
     * and underscores included, gets an underscore before it unless it comes first, so "Item2"
     * becomes "ITEM_2".
     */
    protected static String formatName(String name) {
        String result = "";
        for (int i = 0; i < name.length(); i++) {
            char currChar = name.charAt(i);
            char upChar = ("" + currChar).toUpperCase().charAt(0);
            if (i != 0 && currChar == upChar) {
                result += "_";
            }
            result += upChar;
        }
        result = replacedReservedIn(result);
        return result;
    }

    /**
     * Keys are compared in upper case. "USER" becomes "USERS", while "ADD_USER" is left unchanged,
     * since only "*" keys match a suffix. For "USER_KEY" and "*_KEY", the cut is 8 - 5 + 1 = 4,
     * which gives "USER", plus "_ID" from "*_ID", making "USER_ID". Each replacement feeds the
     * next key tested.
     */
    public static String replacedReservedIn(String inStr) {
        Iterator<String> i = replacementsForReserved.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next().toUpperCase();
            if (key.startsWith("*") ? inStr.toUpperCase().endsWith(key.substring(1)) : inStr.toUpperCase().equals(key)) {
                if (key.startsWith("*")) {
                    // replace the matched suffix with the replacement's suffix
                    inStr = inStr.substring(0, inStr.length() - key.length() + 1) + replacementsForReserved.get(key).substring(1);
                } else {
                    inStr = replacementsForReserved.get(key);
                }
            }
        }
        return inStr;
    }

    /**
     * A field "userKey" becomes "USER_KEY" and then "USER_ID", which is the column name
     * setInstanceFieldFromResultSetField reads.
     */
    public String createFieldName(FieldMapping currField) {
        return formatName(currField.getName());
    }

}
