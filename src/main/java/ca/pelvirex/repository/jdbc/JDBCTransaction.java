/*
 * Wraps one JDBC connection as a repository Transaction owned by a JDBCRepositoryConnection.
 * Statements run on that connection through execProcedure, and commitTransaction and
 * rollbackTransaction end the unit of work directly on it. Conditions queued by addNotification
 * are held by their condition key and passed to the repository's notification manager only after a
 * commit succeeds, while a rollback discards them. close rolls back anything uncommitted, closes
 * the connection and reports to the owner through onCloseTransaction.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.notify.condition.NotificationCondition;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.TransactionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class JDBCTransaction implements Transaction {
	public Connection						conn;
	public JDBCRepositoryConnection	orc;

	private final Logger					log	= Logger.getLogger(JDBCTransaction.class);

	/**
	 * Pending conditions, created on the first add; null or empty means none are queued.
	 */
	private Map<Object, NotificationCondition>	notifications;

	public JDBCTransaction(JDBCRepositoryConnection orc, Connection conn) {
		this.orc = orc;
		this.conn = conn;
	}

	@Override
	public void beginTransaction() throws TransactionException {

	}

	@Override
	public void commitTransaction() throws TransactionException {
		try {
			conn.commit();
		} catch (SQLException e) {
			throw new TransactionException("Error committing transaction", e);
		}
		
		// Notifications fire only after commit succeeds, once: if commit throws, they stay queued.
		if(notifications != null)
			for(NotificationCondition cond : notifications.values())
				orc.getRepository().getNotificationManager().triggerNotification(orc.getRepository(), cond);
		notifications = null;
	}

	@Override
	public void rollbackTransaction() throws TransactionException {
		try {
			conn.rollback();
		} catch (SQLException e) {
			throw new TransactionException("Error rolling back transaction", e);
		}
		
		if(notifications != null)
			notifications.clear();
	}

	@Override
	public ObjectRepositoryConnection getConnection() {
		return orc;
	}

	/**
	 * Binds each parameter by its runtime type at 1-based position i+1: null as a null string,
	 * Integer with setInt, Timestamp with setTimestamp, and anything else as its string text. For
	 * example, {5, "a"} gives setInt(1, 5) and setString(2, "a"). No commit is made here, and SQL
	 * errors become ObjectRepositoryException.
	 */
	public void execProcedure(String sql, Object[] ps) throws ObjectRepositoryException {
		try {
			PreparedStatement stmt = conn.prepareStatement(sql);
			try {
				String msg = null;
				// The debug text is built only when debug logging is on; otherwise msg stays null.
				if (log.isDebugEnabled())
					msg = "\tsql:" + sql + "\n";
				for (int i = 0; i < ps.length; i++) {
					Object curr = ps[i];
					if (curr == null)
						stmt.setString(i + 1, null);
					else if (curr instanceof Integer)
						stmt.setInt(i + 1, ((Integer) curr).intValue());
					else if (curr instanceof Timestamp)
						stmt.setTimestamp(i + 1, ((Timestamp) curr));
					else
						stmt.setString(i + 1, curr + "");

					if (log.isDebugEnabled())
						msg += "\tparam" + (i + 1) + ": " + curr + " (" + (curr == null ? null : curr.getClass().getName()) + ")\n";
				}

				if (log.isDebugEnabled())
					log.debug("Executing statement: \n" + msg);

				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new ObjectRepositoryException("Error creating executing: " + sql, e);
		}
	}

	@Override
	public void addNotification(NotificationCondition condition) {
		if(notifications == null)
			notifications = new HashMap<Object, NotificationCondition>();
		
		// The map can reach 101 entries, because adds are refused only once size exceeds 100; a
		// key already present keeps its first condition.
		if(notifications.size() > 100) {
			log.warn("Too many notifications, dropping");
		} else if(!notifications.containsKey(condition.getKey())) {
			notifications.put(condition.getKey(), condition);
		}
	}

	@Override
	public void close() {
		// Rollback failures are ignored so that the connection is still closed, and the owner is
		// notified even if closing fails.
		try {
			conn.rollback();
		}catch (SQLException e) {
		}
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		orc.onCloseTransaction(this);
	}

}
