/*
 * Supplies JDBC connections for the object repository from a URL, user and password, taken either
 * from configuration entries (optionally mapped per realm) or from constructor arguments.
 * createFor picks a registered subclass whose static handlesURL accepts the URL, then constructs
 * and initialises it. createSQLConnection opens connections with auto-commit turned off, and logs
 * a debug note once per call site when many connections are taken in quick succession. The schema
 * manager and dialect are created lazily through overridable factory methods, and object-level
 * connections are JDBCRepositoryConnection instances built with the current realm.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.java.config.ConfigurationException;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.db.DBUtil;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.ObjectRepositoryImpl;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.sql.schema.SQLDialect;
import ca.pelvirex.sql.schema.SchemaManager;
import ca.pelvirex.sql.schema.jdbc.JDBCDialect;
import ca.pelvirex.sql.schema.jdbc.JDBCSchemaManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides a repository that persists entities using JDBC.
 */
@Description("A database repository stored using JDBC")
@Register
public class JDBCRepository extends ObjectRepositoryImpl {

    private static final Logger log = Logger.getLogger(JDBCRepository.class);
    
	public static final ClassConfigurationEntry CFG_DRIVER_CLASS = 
        new ClassConfigurationEntry(
                "jdbcDriver", 
                "org.apache.derby.jdbc.EmbeddedDriver", 
                "JDBC driver for connections.  Typically one of: "
                        + TextUtil.arrayToString(new String[]{
                        		"org.apache.derby.jdbc.EmbeddedDriver", 
                        		"org.firebirdsql.jdbc.FBDriver",
                        		"org.postgresql.Driver",
                        		"com.mysql.jdbc.Driver"
                        }));

	public static final StringConfigurationEntry CFG_DB_PATH = 
		new StringConfigurationEntry("dbPath", "database/",
				"Path to database file location.  Used if url not overridden");

	public static final StringConfigurationEntry CFG_URL = 
		new StringConfigurationEntry(
		        "dbURL", 
		        "jdbc:derby:database/derbydb", 
		        "URL for JDBC to connect to the database.");

	public static final StringConfigurationEntry CFG_USER = 
        new StringConfigurationEntry(
                "dbUser", 
                (String) null, 
                "User for JDBC connections.");

	public static final StringConfigurationEntry CFG_PASSWORD = 
		new StringConfigurationEntry("dbPass", 
		(String) null, 
		"Password for JDBC connections.");

	/**
	 * Set by setRealm or the three-argument constructor and read again each time a connection is
	 * opened.
	 */
	protected String url;
	protected String user;
	protected String pass;
	
	protected SchemaManager schemaMgr;

	/**
	 * Opens a SQL connection on the current repository; same as
	 * JDBCRepository.get().createSQLConnection().
	 */
	public static Connection openConnection() throws SQLException {
		return ((JDBCRepository) Repository.getRepository()).createSQLConnection();
	}
	
    /**
     * Time in milliseconds of the previous createSQLConnection call; 0 means no call yet.
     */
    private transient long lastConnectionCreateTime = 0;

    /**
     * Counts consecutive calls that each came less than one second after the one before.
     */
    private transient int repeatedConnectionCount = 0;

    /**
     * Hash codes of stacks already reported, so each call site is reported at most once.
     */
    private final transient List<Integer> repeatedWarnStackCodes = new ArrayList<Integer>();
	
	/**
	 * Reads the connection settings from configuration with no realm.
	 */
	protected JDBCRepository() {
		setRealm(null);
	}

	/**
	 * Without a realm the config items with no realm are used. With a realm, the URL must have a
	 * realm mapping or the ConfigurationException is rethrown after the warning. User and password
	 * fall back to the plain values.
	 */
	@Override
	public void setRealm(String realm) {
		super.setRealm(realm);
		if (realm == null) {
			url = CFG_URL.getMappedValue(null, null);
			user = CFG_USER.getMappedValue(null, null);
			pass = CFG_PASSWORD.getMappedValue(null, null);
		} else {
			try {
				url = CFG_URL.getMappedValue(realm);
			} catch (ConfigurationException e) {
				log
						.warn("\n---\n" +
								"\tNo realm url was specified for '"
										+ realm
										+ "'.\n"
										+ "\tA '"
										+ realm
										+ ",<url>' value should be present within the \n"
										+ "\t'"
										+ CFG_URL
										+ "' configuration entry \n"
										+ "\tproviding the url for connections for the '" + realm + "' repository realm.\n"
										+ "---");
				throw e;
			}
			user = CFG_USER.getMappedValue(realm, CFG_USER.getStringValue());
			pass = CFG_PASSWORD.getMappedValue(realm, CFG_PASSWORD
					.getStringValue());
		}
	}
	
	/**
	 * Uses the given values directly and reads no configuration; init is not called here, and
	 * createFor calls it after construction.
	 */
	public JDBCRepository(String url, String user, String pass) {
		this.url = url;
		this.user = user;
		this.pass = pass;
	}
	
	/**
	 * Passes the plain configuration values, so any realm mappings are not used.
	 */
	public static JDBCRepository createDefault() {
		return createFor( CFG_URL.getStringValue(),
				CFG_USER.getStringValue(),
				CFG_PASSWORD.getStringValue());
	}
	
	public String getURL() {
		return url;
	}
	
	public String getUser() {
		return user;
	}
	
	/**
	 * Loads every registered JDBCRepository class and returns the first one whose
	 * handlesURL(String) returns true and which has a (String,String,String) constructor.
	 * handlesURL is invoked with the Class object as its target, so only a static method works.
	 * Any other failure is logged, and the loop moves on to the next class.
	 */
	public static JDBCRepository createFor(
			String url, String user, String pass) {
		
		final List<Class<JDBCRepository>> repoClasses = 
			ResourceValue.loadRegisteredClasses(JDBCRepository.class); 
		for (final Class<JDBCRepository> repoClass : repoClasses) {
			// The base class is skipped, so this method only ever returns a subclass.
			if (repoClass.equals(JDBCRepository.class)) {
				continue;
			}
			final ReflectionCache<? extends JDBCRepository> cache 
				= ReflectionCache.getCache(repoClass);
			cache.setUseAccessibility();
			
			Method m = null;
			try {
				// getDeclaredMethod looks only at the class itself, so a class without its own
				// handlesURL is skipped silently.
				m = cache.getDeclaredMethod("handlesURL", new Class[]{String.class});
			} catch (NoSuchMethodException e1) {}
			
			try {
				if (m == null || ((Boolean) m.invoke(repoClass, url) == false)) {
					continue;
				}
				
				try {
					final Constructor<?> c = cache.getConstructor(new Class[]{
							String.class, String.class, String.class
					});
					final JDBCRepository repo = (JDBCRepository) c.newInstance(new Object[] {url,user,pass});
					// The instance is initialised before being handed out.
					repo.init();
					return repo;
				} catch (NoSuchMethodException e) {
					log.warn("Not constructing a: "
							+ repoClass.getName()
							+ " as it is missing a constructor: "
							+ repoClass.getName()
							+ "(String,String,String)");
				}
			} catch (Exception e) {
				log.warn("Error calling: " + repoClass.getName()
						+ ".handlesURL(String)", e);
				continue;
			}
		}
		// Reached both when no classes are registered and when none accepted the URL or could be
		// constructed.
		throw new RuntimeException("No repository classes were found on the "
				+ "classpath.  Ensure all required jars are on the classpath");
	}
	
	@Override
	protected ObjectRepositoryConnection createConnection() throws InstantiationException {
		return new JDBCRepositoryConnection(realm, this);
	}

	@Override
	public String toString() {
		return getClass() + " url: " + url + " as: " + user;
	}
	
    public final Connection createSQLConnection() throws SQLException {
        // Example: sixteen calls 200 ms apart raise the count to 15 on the sixteenth call, which
        // triggers the check once. Further calls push the count past 15, so they do not trigger it
        // again. A gap of one second or more resets the count to 0.
        if (lastConnectionCreateTime > 0 && (System.currentTimeMillis() - lastConnectionCreateTime) < 1000) {
            repeatedConnectionCount++;
        } else {
            repeatedConnectionCount = 0;
        }
        lastConnectionCreateTime = System.currentTimeMillis();
        if (repeatedConnectionCount == 15) {
            String stack = StackUtil.getStackTrace(
                    new RuntimeException("Repeated taker stack"), 15);
            // The hash of the top 15 stack frames identifies the calling code block.
            int code = stack.hashCode();
            if (repeatedWarnStackCodes.contains(code) == false) {
                stack = stack.substring(stack.indexOf("\n") + 1);
                if (log.isDebugEnabled()) {
	                log.debug(
	                        "Many connections have been taken recently, perhaps you should be reusing connections/transactions?\n"
	                                + "The code block most likely responsible is in stack:\n"
	                                + stack + "\n"
	                                + "This message will not be shown again for this stack.");
                }
                // Recorded even when debug logging is off, so turning debug on later will not
                // report this stack.
                repeatedWarnStackCodes.add(code);
            }
        }
        return doCreateSQLConnection();
    }
    
    
    /**
     * Overridable hook that does the actual connecting. Auto-commit is off, so callers must commit
     * their work. Errors that are not SQLExceptions are logged and wrapped in a SQLException.
     */
    protected Connection doCreateSQLConnection() throws SQLException {
        try {
            Connection conn = DBUtil.connect(this.url, this.user, this.pass);
            log.debug("Creating connection to " + this.user + "@" + this.url);
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException se) {
            throw se;
        } catch (Throwable t) {
            log.error("Error getting connection", t);
            throw new SQLException("Error getting connection, see log.");
        }
    }
	
	/**
	 * Reads the configured URL rather than this instance's url, so realm mappings are not applied.
	 * With the default jdbc:derby:database/derbydb, the text after the last colon is
	 * database/derbydb, resolved against the working directory.
	 */
	public static File getDatabaseFile() throws ObjectRepositoryException {
		// Concatenating with "" turns a null value into the text "null", which has no colon and so
		// is rejected.
		String url = CFG_URL.getValue() + "";
		int pos = url.lastIndexOf(":");
		if (pos == -1) {
			throw new ObjectRepositoryException("Error.  Expected : in " + url);
		}
		String path = url.substring(pos + 1);
		File db = new File(path);
		if (db.exists() == false) {
			throw new ObjectRepositoryException("Database could not be found: " + path + " in " + url);
		}

		return db;
	}
	
	/**
	 * Created on the first call and cached; subclasses can change the manager or dialect through
	 * the two factory methods.
	 */
	public final SchemaManager getSchemaManager() {
		if (schemaMgr == null) {
			schemaMgr = createSchemaManager();
		}
		return schemaMgr;
	}

	protected SchemaManager createSchemaManager() {
		return new JDBCSchemaManager(this, createDialect());
	}
	
	protected SQLDialect createDialect() {
		return new JDBCDialect();
	}
	
    /**
     * Every class is validated within the one transaction of a single borrowed connection.
     */
    public void validate(Class<?>... classes) {
        ObjectRepositoryConnection conn = takeConnection();
        Transaction tx = conn.getTransaction();
        for (Class<?> curr : classes) {
            JSQLMappings.getJSQLMappingQuiet(curr).validateSchema(tx);
        }
        returnConnection(conn);
    }

    /**
     * Throws ClassCastException if the current repository is not a JDBCRepository.
     */
    public static JDBCRepository get() {
        return (JDBCRepository) Repository.getRepository();
    }

}
