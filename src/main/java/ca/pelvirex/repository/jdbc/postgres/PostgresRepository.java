/*
 * Binds JDBCRepository to PostgresDialect through createDialect. handlesURL does a case-sensitive
 * prefix check for jdbc:postgresql: and throws on a null URL.
 */
package ca.pelvirex.repository.jdbc.postgres;

import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.sql.schema.SQLDialect;

public class PostgresRepository extends JDBCRepository {
	public PostgresRepository() {
	}
	public PostgresRepository(String url,String user,String pass) {
		super(url,user,pass);
	}
	protected SQLDialect createDialect() {
		return new PostgresDialect( );
	}
	
	public static boolean handlesURL(String url) {
		return url.startsWith("jdbc:postgresql:");
	}
}
