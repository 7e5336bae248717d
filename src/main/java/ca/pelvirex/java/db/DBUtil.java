package ca.pelvirex.java.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBUtil {

	/** Opens a connection through the registered JDBC drivers; user and pass may be null. */
	public static Connection connect(String url, String user, String pass) throws SQLException {
		if (user == null) {
			return DriverManager.getConnection(url);
		}
		return DriverManager.getConnection(url, user, pass == null ? "" : pass);
	}
}
