/*
 * Binds JDBCRepository to MySQLDialect through createDialect. handlesURL does a case-sensitive
 * prefix check for jdbc:mysql: and throws on a null URL.
 */
package ca.pelvirex.repository.jdbc.mysql;

import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.sql.schema.SQLDialect;

public class MySQLRepository extends JDBCRepository {
	public MySQLRepository() {
	}
	public MySQLRepository(String url,String user,String pass) {
		super(url,user,pass);
	}
	protected SQLDialect createDialect() {
		return new MySQLDialect( );
	}
	public static boolean handlesURL(String url) {
		return url.startsWith("jdbc:mysql:");
	}
}
