/*
 * Standalone check that the Firebird JDBC driver can open, close and reopen a connection to a
 * local database file found under the working directory's database folder. Any Throwable along the
 * way is caught and its stack trace printed, so only a URL the driver rejects sets a nonzero exit
 * status.
 */
package test.ca.pelvirex.repository;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;

import org.apache.log4j.BasicConfigurator;

public class NativeConnectTester {
	
	public static final String DRIVER_FIREBIRD = "org.firebirdsql.jdbc.FBDriver";
	
	static {
		// Gives log4j a basic console configuration once, when the class loads.
		BasicConfigurator.configure();
	}

	public static void main(final String[] args) {
		try {
			final String user = "sysdba";
			final String pass = "masterkey";
			final String url =
				"jdbc:firebirdsql:local:" +
					new File(".").getCanonicalPath() +
					"/database/basic.gdb";
			
			// Load and register a Driver
			Driver driverInstance = (Driver)
				Class.forName(DRIVER_FIREBIRD).newInstance();
			// Asking the driver first means a URL it cannot handle ends the run with status -1 and
			// a message naming that URL.
			if (!driverInstance.acceptsURL(url)) {
				System.err.println("Driver: " +
					DRIVER_FIREBIRD + " does not accept: " + url);
				System.exit(-1);
			}
			// Create a connection
			System.out.println("Creating connection to " + user + ":" +
				"****" + "@" + url);
			// Each connection is closed right after opening; the second open below checks that the
			// same file can be reached again after a close.
			Connection conn = DriverManager.getConnection(url, user, pass);
			conn.close();
			System.out.println("Native db access works!");
			
			//test re-connect
			conn = DriverManager.getConnection(url, user, pass);
			conn.close();
			System.out.println("Again!");
		} catch (final Throwable t) {
			t.printStackTrace(System.err);
		}
	}
}
