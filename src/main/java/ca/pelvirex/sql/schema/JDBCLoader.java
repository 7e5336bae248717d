/*
 * Loader that reaches its database over JDBC, opening a new connection for each use from the URL
 * and credentials given at construction.
 */
package ca.pelvirex.sql.schema;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class JDBCLoader extends FullDBLoader {
	private static final Logger log = Logger.getLogger(JDBCLoader.class);
	private String connectionURL;
	private String user;
	private String pass;
	public JDBCLoader(String user, String pass, String connectionURL){
		this.connectionURL = connectionURL;
		this.user = user;
		this.pass = pass;
	}
	public Connection getConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(connectionURL, user, pass);
		// Auto-commit is off, so nothing done on this connection is committed unless the caller
		// commits.
		conn.setAutoCommit(false);
		return conn;
	}
	
	@Override
	public void writeTableData(Schema schema, Table table, PrintStream out) throws SQLException {
		Connection conn = getConnection();
		try{
			dialect.writeTableData(schema, table, out, conn);
		}finally{
			// The connection is closed even when the dialect fails, so each table's connection is
			// released.
			conn.close();
		}
	}
	
}
