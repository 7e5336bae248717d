/*
 * Stores a version number per class name in the class_schema_info table, and keeps one extra tag
 * row, keyed by this class's own name, whose version stands for the whole database schema version.
 * The two static methods read and write that tag row through a connection the caller supplies.
 * Neither method commits, so when a change becomes visible is left to the caller's transaction.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.util.PersistentObjectImpl;
import ca.pelvirex.sql.schema.TableColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ClassSchemaInfo extends PersistentObjectImpl {
    
    /**
     * The tag is used as the class_name of the schema-version row, so that row shares the table
     * with the per-class rows.
     */
    private static final String SCHEMA_CLASS_TAG = ClassSchemaInfo.class
            .getName();

    private static Logger log = LogManager.getLogger(ClassSchemaInfo.class);
    
    @TableColumn.JSQLUnique
    @StringLength(128)
    public String className;

    public Long version;
    
    /**
     * Rebuilds a row from stored values, including its key.
     */
    public ClassSchemaInfo(Object key, Long version, String className) {
        super();
        super.setKey(key);
        this.version = version;
        this.className = className;
    }

    /**
     * Builds a row for a class from the version ReflectionCache reports for it; the key is left
     * unset.
     */
    public ClassSchemaInfo(Class<?> forClass) {
        super();
        this.className = forClass.getName();
        this.version = ReflectionCache.getCache(forClass).getVersion();
    }

    /**
     * Gets the database schema version according to the supplied connection
     */
    public static int getSchemaVersion(Connection conn) throws SQLException {
        PreparedStatement stmt = conn
                .prepareStatement(
                        "select version from class_schema_info where class_name='"
                                + SCHEMA_CLASS_TAG + "'");
        int version = 0;
        ResultSet rs = stmt.executeQuery();
        try {
            // A missing tag row reads as version 1. When the row exists, its stored value replaces
            // that, so a stored 3 returns 3.
            version = 1;
            if (rs.next()) {
                version = rs.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set and statement are closed even if reading the value fails.
            rs.close();
            stmt.close();
        }
        return version;
    }
    
    /**
     * Sets the database schema version
     */
    public static void setSchemaVersion(int version, Connection conn)
            throws SQLException {
        String sql;
        // The tag row is updated where it exists, whatever version it holds; where the update
        // finds no row, one is inserted.
        sql = "update class_schema_info set version=" + version
                + " where class_name='" + SCHEMA_CLASS_TAG + "'";
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            if (stmt.executeUpdate() == 0) {
                // The update statement is closed here because the variable is then reassigned; the
                // finally block closes whichever statement the variable holds last.
                stmt.close();
                sql = "insert into class_schema_info (version, class_name) values ("
                        + version + ",'" + SCHEMA_CLASS_TAG + "')";
                stmt = conn.prepareStatement(sql);
                stmt.executeUpdate();
            }
        } finally {
            stmt.close();
        }
        log.info("Class schema version is now: " + version);
    }

}
