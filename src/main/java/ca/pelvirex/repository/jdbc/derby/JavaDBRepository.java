/*
 * Runs the JDBC repository on an embedded Derby database. The constructors turn a file name or
 * File into a jdbc:derby: URL with no user or password. doInit then sets process-wide Derby
 * defaults, appends ;create=true when the database path does not exist, and registers one shutdown
 * hook per instance that reconnects with ;shutdown=true. saveTo and importTable each open their
 * own connection, call a Derby system procedure and close the connection in a finally block.
 */
package ca.pelvirex.repository.jdbc.derby;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.sql.schema.SQLDialect;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JavaDBRepository extends JDBCRepository {
    private static final Logger log = Logger.getLogger(JavaDBRepository.class);
    
    /**
     * Set on the first doInit only, so later calls do not register another hook.
     */
    private ShutdownThread shutdownThread;
    
    private static class ShutdownThread extends Thread {
        private final String url;
        public ShutdownThread(String url) {
            this.url = url;
        }
        
        @Override
        public void run() {
            try {
                // Derby reports a completed shutdown by throwing an SQLException, so the exception
                // is expected and ignored here; the captured url already carries any ;create=true
                // that doInit added.
                DriverManager.getConnection(url + ";shutdown=true");
            } catch (SQLException e) {}
        }
    }
    
    
    
    public JavaDBRepository(String file) {
	// An existing path is used as given; otherwise the name is resolved under a relative database
	// directory, e.g. "app" becomes database/app.
	this(new File(file).exists()? new File(file) :  new File("database", file));
    }
    
    public JavaDBRepository(File dbFile) {
        this("jdbc:derby:" + dbFile.getPath(), null, null);
    }
 
    public JavaDBRepository(String url, String user, String pass) {
        super(url, user, pass);
    }
    
    public JavaDBRepository() {
    }
    
    @Override
    protected void doInit() throws ObjectRepositoryException  {
        // System properties are JVM-wide, so these defaults reach every Derby database opened in
        // the process, and values already set elsewhere are kept.
        Properties ps = System.getProperties();
        
        // Defaults, applied only when not configured externally
        if(ps.getProperty("derby.system.durability") == null) {
            ps.setProperty("derby.system.durability", "test");
        }
        
        if(ps.getProperty("derby.storage.pageCacheSize") == null) {
            ps.setProperty("derby.storage.pageCacheSize", "10000");
        }
        
        File dbFile = null;
        String params = "";
        
        // The database path is whatever follows the last colon, e.g. jdbc:derby:database/app gives
        // database/app; without a colon only the existence check uses database/derbydb and the url
        // keeps its text.
        int pos = url.lastIndexOf(":");
        if(pos > -1) {
	    dbFile = new File(url.substring(pos+1));
        } else {
            dbFile = new File("database/derbydb");
        }
        
        if (!dbFile.exists()) {
            params += ";create=true";
        }
        
        url += params;
        
        if(shutdownThread == null) {
            shutdownThread = new ShutdownThread(url);
            Runtime.getRuntime().addShutdownHook(shutdownThread);
        }
    }
    
    public static boolean handlesURL(String url) {
        // Matches the text anywhere in the URL, not only as a prefix.
        return url.contains("derby:");
    }
    
    // Apache Derby
    @Override
    protected SQLDialect createDialect() {
        return new JavaDBDialect();
    }
    
    public void saveTo(File aDir) throws SQLException, IOException {
        if(!aDir.exists())
            aDir.mkdirs();
        
        if(!aDir.isDirectory()) {
            throw new IOException("Directory expected: " + aDir.getAbsolutePath());
        }
        
        log.debug("Saving database to: " + aDir.getAbsolutePath());
        
        Connection sqlConn = createSQLConnection();
        try {
            // Derby's backup procedure writes a copy of the database into the given directory.
            String sql = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE (?)";
            CallableStatement call = sqlConn.prepareCall(sql);
            call.setString(1, aDir.getAbsolutePath());
            call.execute();
            call.close();
            
            log.info("Saved database to: " + aDir.getAbsolutePath());
        } finally {
            sqlConn.close();
        }
    }
    
    public void importTable(String tableName, File csvFile) throws SQLException {
        // Nulls for schema, delimiters and codeset let Derby choose its defaults; replace false
        // adds the rows to those already in the table.
        importTable(null, tableName, csvFile, null, null, null, false);
    }
    
    private void importTable(String schemaName, String tableName, File importFile, String columnDelim, String charDelim, String codeset, boolean replace) throws SQLException {
        Connection sqlConn = createSQLConnection();
        try {
            String sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE(?, ?, ?, ?, ?, ?,?)";
            CallableStatement call = sqlConn.prepareCall(sql);
            call.setString(1, schemaName);
            call.setString(2, tableName);
            call.setString(3, importFile.getAbsolutePath());
            call.setString(4, columnDelim);
            call.setString(5, charDelim);
            call.setString(6, codeset);
            // The procedure takes replace as a number: 1 empties the table before loading, 0 keeps
            // its rows.
            call.setInt(7, replace? 1 : 0);
            
            log.info("Importing table: " + tableName + " from: " + importFile.getAbsolutePath() + " with: " + sql);
            
            call.execute();
            call.close();
            
            log.info("imported table: " + tableName + " from: " + importFile.getAbsolutePath());
        } finally {
            sqlConn.close();
        }
    }
    
    
}
