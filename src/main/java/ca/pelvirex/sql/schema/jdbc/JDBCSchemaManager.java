package ca.pelvirex.sql.schema.jdbc;

import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.sql.schema.SQLDialect;
import ca.pelvirex.sql.schema.SchemaManagerImpl;
import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.TableColumn;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * The schema manager of a JDBC database: tables are read from the connection's metadata and
 * changed with the dialect's statements. Applying a table that exists adds the columns it lacks.
 */
public class JDBCSchemaManager extends SchemaManagerImpl {

	private static final Logger log = Logger.getLogger(JDBCSchemaManager.class);

	public JDBCSchemaManager(JDBCRepository repo, SQLDialect dialect) {
		super(repo, dialect);
	}

	@Override
	protected Table loadTable(String name) {
		try {
			Connection conn = repo.createSQLConnection();
			try {
				return loadTable(name, conn);
			} finally {
				conn.rollback();
				conn.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException("Error loading table: " + name, e);
		}
	}

	/** The table as the database has it, or null where there is none of that name. */
	private Table loadTable(String name, Connection conn) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		for (String candidate : new String[] { name, name.toUpperCase(), name.toLowerCase() }) {
			Table table = null;
			ResultSet rs = meta.getColumns(conn.getCatalog(), null, candidate, null);
			try {
				while (rs.next()) {
					if (table == null) {
						table = new Table(name);
					}
					TableColumn col = table.addColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
					col.size = rs.getInt("COLUMN_SIZE");
					col.setCanBeNull(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
				}
			} finally {
				rs.close();
			}
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	@Override
	public boolean exists(Table table, Connection conn) {
		try {
			try {
				return loadTable(table.name, conn) != null;
			} finally {
				// the look-up ends the connection's transaction, as the other managers' probes do
				conn.rollback();
			}
		} catch (SQLException e) {
			log.warn("Error looking for table: " + table.name, e);
			return false;
		}
	}

	@Override
	protected void applyTable(Table item) throws IOException {
		Table existing = loadTable(item.name);
		try {
			if (existing == null) {
				log.info("Creating table: " + item.name);
				executeUpdates(dialect.getCreateStatements(item));
			} else {
				for (TableColumn col : item.columns) {
					if (existing.getColumnByName(col.name) == null) {
						log.info("Adding column: " + item.name + "." + col.name);
						executeUpdates(dialect.getCreateStatements(col));
					}
				}
			}
		} catch (SQLException e) {
			throw new IOException("Error applying table: " + item.name, e);
		}
	}

	@Override
	protected void executeQuery(String sql) throws SQLException {
		executeUpdate(sql);
	}

	/** Runs the statement on a connection of its own and commits it. */
	@Override
	protected void executeUpdate(String sql) throws SQLException {
		log.debug("Executing: " + sql);
		Connection conn = repo.createSQLConnection();
		try {
			Statement stmt = conn.createStatement();
			try {
				stmt.execute(sql);
			} finally {
				stmt.close();
			}
			conn.commit();
		} finally {
			conn.close();
		}
	}
}
