/*
 * Deletes a persistent object's row by binding the object's key into a parameterized delete on the
 * handler's table and key column, turning SQL errors into repository errors that name the object
 * and the statement text; update SQL must come from a subclass.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class SQLClassHandler extends ClassHandlerImpl {

	public SQLClassHandler(Class<?> servicedClass, String tableName,
			String keyFieldName) {
		super(servicedClass, tableName, keyFieldName);
	}
	
	@Override
	public boolean remove(PersistentObject object, Connection conn) throws ObjectRepositoryError {
		String sql = null;
		try {
			sql = "delete from " + queryResourceName + " where " + getKeyField() + "=?";
			PreparedStatement stmt = conn.prepareStatement(sql);
			try {
				stmt.setObject(1, object.getKey());
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
			// Reports true whatever the number of rows deleted, none included.
			return true;
		} catch (SQLException e) {
			throw getORE("Removing:" + object + " using sql:" + sql, e);
		}
	}
	
	/**
	 * Always throws; a subclass that needs update SQL overrides this.
	 */
	protected String getUpdateSQL(PersistentObject object) throws SQLException {
		throw new SQLException("Update SQL has not been defined for the class: " + object.getClass().getName() + ".  Override the getUpdateSQL() if using the default update() method.");
	}


	
}
