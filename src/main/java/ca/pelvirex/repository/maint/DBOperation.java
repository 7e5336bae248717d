/*
 * Defines a base for one database migration step that queues its SQL while it is being built and
 * runs it later against the shared DBMigrator1To2.conn. Subclasses queue statements from init(),
 * which the constructor calls, through addSQL or the initRemoveColumn, initRenameColumn and
 * initRenameTable helpers. doIt then runs the first queued statement and commits it. The static
 * collectedSQLs and newTableNames lists gather results from every operation built in the same JVM.
 * extractJoin moves a foreign-key column into a separate join table, and equality and toString
 * both come from the queued SQL.
 */
package ca.pelvirex.repository.maint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DBOperation {
	String name;
	private final List<String> localSQLs = new ArrayList<String>();
	/**
	 * Shared by every operation; each addSQL call appends here as well, and nothing clears it.
	 */
	static List<String> collectedSQLs = new ArrayList<String>();
	/**
	 * The name each table renamed by a queued operation will have, by its current name.
	 */
	static Map<String, String> newTableNames = new HashMap<String, String>();

	public DBOperation(DBMigrator1To2 dbMigrator1To2, String name) {
		this.name = name;
		// init() runs from this constructor, so a subclass override runs before that subclass's
		// own field initializers have been assigned.
		init();
	}

	public void init() {

	}

	public void doIt(Connection conn) throws Throwable {
		// Fails fast when init() queued nothing, because executeUpdate() reads index 0 and would
		// otherwise throw an index error.
		if (localSQLs.isEmpty()) {
			throw new RuntimeException(
					"DEV: Expected local SQL to be added during init()");
		}
		executeUpdate();
	}

	protected void executeUpdate() throws SQLException {
		// Runs only the first queued statement; any later ones added by addSQL are not executed by
		// this path.
		executeUpdate(getSQL(0));
	}

	protected void executeUpdate(String sql) throws SQLException {
		PreparedStatement stmt = prepareStatement(sql);
		try {
			stmt.executeUpdate();
			// Each statement is committed on its own as soon as it succeeds, so an earlier step
			// stays applied if a later one fails.
			DBMigrator1To2.conn.commit();
		} finally {
			stmt.close();
		}
	}

	protected void addSQL(String sql) {
		// Each statement is recorded twice: locally for this operation's doIt/toString, and in the
		// static list shared by every operation.
		localSQLs.add(sql);
		collectedSQLs.add(sql);
	}

	protected String getSQL(int idx) {
		return localSQLs.get(idx);
	}

	protected void initRemoveColumn(String joinTableName, String fromDelCol) {
		addSQL("alter table " + joinTableName + " drop " + fromDelCol);
	}

	protected void initRenameColumn(String joinTableName, String oldfromCol,
			String newFromCol) {

		addSQL("rename column " + joinTableName + "." + oldfromCol + " to "
				+ newFromCol);

	}

	protected void initRenameTable(String oldTN, String tn) {
		addSQL("rename table " + oldTN + " to " + tn);
		// Records the new name by old name so that other code can find where a table went after
		// this rename is queued.
		newTableNames.put(oldTN, tn);
	}

	/**
	 * Extract a join from a table, for example so that RT_MODEL.USER_PER can
	 * become JOIN_BETWEEN(USER, PER)
	 * 
	 * @throws SQLException
	 */
	protected void extractJoin(String inTable, String colToExtract,
			String joinTable, String fromTable, String fromClassName,
			String toTable, String toClassName) throws SQLException {
		// create table if required
		if (!DBMigrator1To2.tableExists(joinTable)) {
			// The join table holds an id and a class name for each side, with the column names
			// built from the table names, e.g. FROM_USER_ID and TO_PER_ID.
			String sql = "create table " + joinTable + " (" + "FROM_"
					+ fromTable + "_ID integer not null, FROM_" + fromTable
					+ "_CLASS varchar(256), TO_" + toTable
					+ "_ID integer not null, TO_" + toTable
					+ "_CLASS varchar(256))";
			executeUpdate(sql);
		}

		// get each row from the source table
		String tSelSQL = "select id, " + colToExtract + " from " + inTable;
		PreparedStatement selStmt = prepareStatement(tSelSQL);
		ResultSet rs = selStmt.executeQuery();
		try {
			int count = 0;
			while (rs.next()) {
				int tId = rs.getInt(1);
				int fId = rs.getInt(2);
				// JDBC getInt returns 0 for SQL NULL, so rows with a null or non-positive id or
				// link are skipped.
				if (tId > 0 && fId > 0) {
					String addSQL = "insert into " + joinTable + " (FROM_"
							+ fromTable + "_ID, FROM_" + fromTable
							+ "_CLASS, TO_" + toTable + "_ID, TO_" + toTable
							+ "_CLASS) values (?,?,?,?)";
					PreparedStatement addStmt = DBMigrator1To2.conn
							.prepareStatement(addSQL);
					try {
						// The extracted column's value fills the FROM side and the row's own id
						// fills the TO side; for example, row id 7 with column value 3 inserts (3,
						// fromClassName, 7, toClassName).
						addStmt.setInt(1, fId);
						addStmt.setString(2, fromClassName);
						addStmt.setInt(3, tId);
						addStmt.setString(4, toClassName);
						addStmt.executeUpdate();
						count++;
					} finally {
						addStmt.close();
					}
				}
			}
			System.out.println("Migrated " + count + " items from: " + fromTable
					+ " to join: " + joinTable);
		} finally {
			rs.close();
			selStmt.close();
		}

		// The source column and its companion fromTable_CLASS column are dropped only after every
		// row is copied; if a column is absent, a warning is logged and the step continues.
		if (DBMigrator1To2.hasColumn(inTable, colToExtract)) {
			String sql = "alter table " + inTable + " drop " + colToExtract;
			executeUpdate(sql);
		} else {
			DBMigrator1To2.warn("Missing expected column: " + inTable + "."
					+ colToExtract);
		}
		if (DBMigrator1To2.hasColumn(inTable, fromTable + "_CLASS")) {
			String sql = "alter table " + inTable + " drop " + fromTable
					+ "_CLASS";
			executeUpdate(sql);
		} else {
			DBMigrator1To2.warn("Missing expected column: " + inTable + "."
					+ fromTable + "_CLASS");
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Two operations are equal when they queued the same statements in the same order; with
		// nothing queued, toString falls back to Object's identity form.
		return this.toString().equals(obj.toString());
	}

	@Override
	public String toString() {
		if (localSQLs.isEmpty())
			return super.toString();
		String str = "";
		for (String curr : localSQLs) {
			// Each statement is followed by "|", so the queue ["a","b"] gives "a|b|".
			str += curr + "|";
		}
		return str;
	}

	protected PreparedStatement prepareStatement(String sql) throws SQLException {
		// Every statement prepared through this method is echoed to standard output before it
		// runs.
		System.out.println("SQL: "+sql);
		return DBMigrator1To2.conn.prepareStatement(sql);
	}

}
