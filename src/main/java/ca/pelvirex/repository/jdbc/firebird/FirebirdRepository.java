/*
 * Opens JDBC connections to a Firebird database through the Jaybird driver and plugs a
 * FirebirdManager in as its schema manager. The first connection request on an instance also asks
 * isql to create the database. When a connection fails with the checked error marker, it tries to
 * repair file ownership with sudo chown and then reconnects once.
 */
package ca.pelvirex.repository.jdbc.firebird;

import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.sql.schema.SchemaManager;
import ca.pelvirex.sql.schema.firebird.ISQL;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.firebirdsql.pool.FBWrappingDataSource;

public class FirebirdRepository extends JDBCRepository {

	private static final boolean POOLING = false;

	private static final Logger log = Logger.getLogger(FirebirdRepository.class);
	private static final String OLD_PREFIX = "jdbc:firebirdsql:";

	private FBWrappingDataSource fbwds;

	private SchemaManager schemaManager;

	private FirebirdManager loader;

	private boolean validated = false;

	private static boolean warningShown = false;
	
	/**
	 * Builds a URL for a local server on port 3050, pointing at the absolute path of the given
	 * file.
	 */
	public FirebirdRepository(File dbFile) {
		this();
		this.url = OLD_PREFIX+"localhost/"+3050+":"+dbFile.getAbsolutePath();
		log.info("Creating firebird database with url: "+url);
	}

	public FirebirdRepository() {
	}

	public FirebirdRepository(String url, String user, String pass) {
		super(url, user, pass);
	}

	/**
	 * Registers the Jaybird driver class before the parent initialisation runs, which may open
	 * connections.
	 */
	protected void doInit() throws ObjectRepositoryException {
		try {
			Class.forName("org.firebirdsql.jdbc.FBDriver");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Error loading driver",e);
		}
		super.doInit();
	}
	
	public synchronized Connection doCreateSQLConnection() throws SQLException {
		// The warning flag is static, so the notice prints at most once per JVM, across all
		// instances.
		if(pass.equals("masterkey") && !warningShown) {
			System.err.println("!!!!\n  WARNING: default password 'masterkey' in use.\n  Ensure to change password in deploy environment.\n!!!!");
			warningShown = true;
		}
		// The create attempt runs once per instance. A failure is only logged, and the flag is set
		// either way, so it is never retried.
		if (!validated) {
			try {
				new ISQL().create();
			} catch (Exception e1) {
				log.error("Failed to create database.  See log.",e1);
			}
			validated = true;
		}
		try {
			return _createSQLConnection();
		} catch (SQLException e) {
			String stack = StackUtil.getStackTrace(e);
			// The database path is taken as the text after the last colon in the URL. The parent
			// directory is re-owned first and the file only if that succeeds. A failed reconnect
			// falls through to the permission SQLException below.
			if(stack.contains("%.0s\"open\"")) {
				log.info("url: "+url);
				String[] parts = url.split(":");
				File dbFile = new File(parts[parts.length-1]);
				if(dbFile.exists()) {
					try {
						SimpleRunner sr = new SimpleRunner(new String[] { "sudo", "chown", "firebird:firebird", dbFile.getParentFile().getAbsolutePath() });
						sr.setVerbose();
						if(sr.exec() != 0) {
							log.warn("Fix failed, manual correction required.");
						} else {
							sr = new SimpleRunner(new String[] { "sudo", "chown", "firebird:firebird", dbFile.getAbsolutePath() });
							sr.setVerbose();
							sr.exec();
							try {
								return _createSQLConnection();
							} catch (SQLException e1) {
							}
						}
					} catch (Throwable t) {
						log.error("Error trying to fix permission problem.",t);
					}
				}
				throw new SQLException("Incorrect permissions on the database file or directory.\n"+
										"Should be firebird:firebird and firebird user should be able to access all dirs up to and including: "+
											dbFile.getAbsolutePath());
			}
			log.error("Error creating connection to "+user+"@"+url,e);
			throw e;
		}
	}

	private Connection _createSQLConnection() throws SQLException {
		Connection conn = super.doCreateSQLConnection();
		// Auto-commit is turned off, so every caller must commit or roll back itself, as
		// FirebirdManager.exists does.
		conn.setAutoCommit(false);
		return conn;
	}

	@Override
	protected SchemaManager createSchemaManager() {
		return new FirebirdManager(this);
	}
	
	public static boolean handlesURL(String url) {
		// A plain substring test, so any URL containing "firebirdsql:" anywhere is accepted.
		return url.contains("firebirdsql:");
	}
}
