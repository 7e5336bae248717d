package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.security.user.UserManagementModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A treatment class for saving objects to the database using prepared statements
 */
public abstract class PreparedStatementClassHandler extends ClassHandlerImpl {

    private static final Logger log = Logger.getLogger(PreparedStatementClassHandler.class);
    /**
     * Defaults to true. When no key statement exists, the add statement is run as a query and
     * column 1 of its first row becomes the new key. Subclasses whose add statement returns no
     * rows must call setHasAddResultSet(false).
     */
    private boolean hasAddResultSet = true;

    /**
     * Constructor for the class handler
     */
    public PreparedStatementClassHandler(Class<?> servicedClass, String updateProcName, String keyFieldName) {
        super(servicedClass, updateProcName, keyFieldName);
    }

    /**
     * Constructor for the class handler
     */
    public PreparedStatementClassHandler(Class<?> servicedClass, String updateProcName) {
        super(servicedClass, updateProcName);
    }

    /**
     * Constructor for the class handler
     */
    public PreparedStatementClassHandler(Class<?> servicedClass) {
        super(servicedClass, null);
    }

    /**
     * Tell the class handler if the add statements return a result set or not
     */
    protected void setHasAddResultSet(boolean hasAddResultSet) {
        this.hasAddResultSet = hasAddResultSet;
    }

    public void init(Connection conn) {
        // Do nothing.
    }

    protected boolean doRemove(PersistentObject object, Connection conn)
        throws ObjectRepositoryError {
        // A transient object has no stored row, so nothing is executed and false is returned.
        if (object.isTransient()) {
            return false;
        }
        try {
            PreparedStatement removeStmt = this.createRemoveStmt(conn);
            // A null remove statement means removal is not supported for this class.
            if (removeStmt == null) {
                throw new ObjectRepositoryError("Removal of " + object.getClass()
                    + " is not defined.  Don't remove these objects, or implement removal.");
            }
            prepForRemove(removeStmt, object);
            removeStmt.execute();
            // Committed at once, as the add and update paths commit theirs.
            conn.commit();
            log.debug("Removed: " + object.getKey() + " (" + object.getClass().getName() + ")");
            // The key is cleared only after the statement ran, so a failed delete leaves the
            // object's key in place.
            object.setKey(null);
            return true;
        } catch (SQLException e) {
            throw getORE("Removing:" + object.getKey() + " (" + object.getClass().getName() + ")", e);
        }
    }

    /**
     * Binds the object's key as the only parameter. A null or transient object leaves the
     * statement unbound.
     */
    protected void prepForRemove(PreparedStatement stmt, PersistentObject object)
        throws SQLException {
        if (object == null) {
            return;
        }
        if (object.isTransient()) {
            return;
        }
        if (!(object.getKey() instanceof Integer)) {
            log.warn("Bad key: " + object.getKey() + " (" + object.getClass().getName() + ")");
        }
        stmt.setInt(1, (Integer) object.getKey());
    }

    public void doAdd(Connection conn, PersistentObject object) throws SQLException,
        ObjectRepositoryError {
        if (object instanceof UserManagementModule) {
            log.debug("break");
        }
        PreparedStatement addStmt = this.createAddStmt(conn);
        if (addStmt == null) {
            throw new SQLException("Addition of " + object.getResolvedClass().getName()
                + " is not defined.  Don't add these objects, or implement addition.");
        }
        prepForAdd(addStmt, object);
        ResultSet rs = null;
        PreparedStatement keyStmt = null;
        // First, try the standard key statement.
        keyStmt = getKeyForAddedStmt(conn);
        if (keyStmt != null) {
            // If it exists, execute it and get the result set.
            addStmt.execute();
            rs = keyStmt.executeQuery();
            if (rs.next()) {
                setKeyFrom(rs, object);
            } else {
                // With no row returned, the key is left unset.
                log.warn("No key set for added object.  Add returned no records.  Object considered transient.");
            }
        } else if (hasAddResultSet) {
            // If the add statement was a select statement, simply execute it
            // and take the result set.
            rs = addStmt.executeQuery();
            if (rs.next()) {
                setKeyFrom(rs, object);
            } else {
                log.warn("No key set for added object.  Add returned no records.  Object considered transient.");
            }
            rs.close();
        } else {
            // Otherwise, just execute the statement.
            addStmt.execute();
        }
        // Commits after the key has been read. All three add paths reach this commit.
        conn.commit();
        if (log.isDebugEnabled()) {
            log.debug("Added " + object.getKey() + " (" + object.getClass().getName() + ")");
        }
    }

    /**
     * Returns null by default, so doAdd falls back on hasAddResultSet. Override this to return a
     * query whose first row yields the generated key.
     */
    protected PreparedStatement getKeyForAddedStmt(Connection conn) throws SQLException {
        return null;
    }

    protected void setKeyFrom(ResultSet rs, PersistentObject object) throws SQLException {
        // The key is taken from column 1 of the current row, so the caller must already have moved
        // the cursor with next().
        Object key = rs.getObject(1);
        object.setKey(key);
        log.debug("Set key: " + key);
    }

    /**
     * Executes an update on the received object.
     */
    protected void doUpdate(Connection conn, PersistentObject object) throws SQLException,
        ObjectRepositoryError {
        PreparedStatement updateStmt = createUpdateStmt(object, conn);
        // A null statement means there is nothing to write, and nothing is executed.
        if (updateStmt == null) {
            log.debug("No update required for: " + object.getKey() + " (" + object.getClass().getName() + ")");
            return;
        }
        prepForUpdate(updateStmt, object);
        try {
            updateStmt.execute();
        } catch (SQLException t) {
            // The deadlock case is only logged. The exception is rethrown either way.
            if (t.getMessage().contains("deadlock")) {
                log.warn("Deadlock persisting: " + object.getKey() + " (" + object.getClass().getName() + ")");
            }
            throw t;
        }
        log.debug("Updated " + object.getKey() + " (" + object.getClass().getName() + ")");
    }

    /**
     * Prepares an add statement by filling it's required parameters with the data
     * from the received object.
     */
    protected abstract void prepForAdd(PreparedStatement stmt, PersistentObject object)
        throws SQLException, ObjectRepositoryError;

    /**
     * Prepares an update statement by filling it's required parameters with the data
     * from the received object.
     */
    protected abstract void prepForUpdate(PreparedStatement updateStmt, PersistentObject object)
        throws SQLException, ObjectRepositoryError;

    /**
     * Creates a new prepared statement to use when adding an object.
     * 
     * @param conn
     * 
     * @return the new prepared statement
     * 
     * @throws SQLException
     */
    protected abstract PreparedStatement createAddStmt(Connection conn) throws SQLException;

    /**
     * Creates a new prepared statement to use when removing an object.
     * 
     * @return the new prepared statement
     * 
     * @throws SQLException
     */
    protected abstract PreparedStatement createRemoveStmt(Connection conn) throws SQLException;

    /**
     * Create the update statement for the given persistent instance.
     * 
     * @param object
     * @param conn
     * 
     * @return the new Prepared Statement
     */
    protected abstract PreparedStatement createUpdateStmt(PersistentObject object, Connection conn)
        throws SQLException;
}
