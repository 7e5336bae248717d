/*
 * Two JDBC helpers: one checks that a query returned a row, and the other opens the default
 * connection.
 */
package ca.pelvirex.repository.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JSQL {
  public static void assertNext(ResultSet rs, String sql) throws SQLException {
    // This advances the cursor, so on return the result set sits on the first row; an empty result
    // throws an exception that names the SQL.
    if (!rs.next())
      throw new SQLException("Expected result for query: " + sql);
  }

  public static Connection getConnection() throws SQLException {
    return DriverManager.getConnection("jdbc:default:connection");
  }
}
