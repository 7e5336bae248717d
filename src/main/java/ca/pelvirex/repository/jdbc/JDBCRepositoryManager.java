/*
 * Static shortcuts that cast the current repository to JDBCRepository and reach its schema
 * manager.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.repository.Repository;
import ca.pelvirex.sql.schema.SchemaManager;

public class JDBCRepositoryManager extends Repository {
	public static JDBCRepository getJDBCRepository(){
		return (JDBCRepository)getRepository();
	}
	public static SchemaManager getSchemaManager(){
		return getJDBCRepository().getSchemaManager();
	}

}
