/*
 * Runs an interactive SQL console over a JDBC connection: run reads the URL, user, password and
 * driver arguments, loads the driver, tests a connection, then loops reading commands from
 * standard input. getCommand collects lines until the accumulated text ends in a semicolon or
 * starts with help, commit, quit or exit, and runCmd sends 'show tables' and 'show table' to
 * metadata queries and everything else to exec. Tables are printed by showResults, which sizes
 * each column to its widest value. getConnection opens a fresh non-autocommit connection on each
 * call and holds it in the conn field, and commit() acts on whichever connection is current.
 */
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.mapping.SQLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class JDBCShell extends Application {
	static {mainClass = JDBCShell.class;}

	private Argument							userArg, passArg, driverArg;
	private String								jdbcURL, user, pass;

	private Connection							conn;
	private BufferedReader						in;
	private boolean								running;

	private Argument							urlArg;

	public JDBCShell() {
		super("Interact with a jdbc database");
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		// User and password are optional; when no user is given, getConnection connects with the
		// URL alone.
		userArg = spec.specArg(new String[] { "-u",
											 "--user"}, "DB User");
		userArg.setIsOptional();
		passArg = spec.specArg(new String[] { "-P",
											 "--password"}, "DB user password");
		passArg.setIsOptional();

		urlArg = spec.specArg(new String[] { "-U",
											"--url"}, "JDBC URL for db");
		// URL and driver default to the values in JDBCRepository's configuration when not given on
		// the command line.
		urlArg.setInstanceValue(JDBCRepository.CFG_URL.getStringValue());

		driverArg = spec.specArg(new String[] { "-d",
											   "--driver"}, "Driver class to load, if not given by type");
		driverArg.setInstanceValue(JDBCRepository.CFG_DRIVER_CLASS.getStringValue());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		jdbcURL = urlArg.getStringValue(ctx);
		user = userArg.getStringValue(ctx);
		pass = passArg.getStringValue(ctx);

		SQLUtil.loadDriverClass(driverArg.getStringValue(ctx));
		System.out.println("Connecting to: " + jdbcURL);
		// A throwaway connection checks the URL and credentials up front; on failure the message
		// of every chained SQLException is printed, one per line, and the process exits with
		// status -1.
		try {
			getConnection().close();
		} catch (SQLException e) {
			String msg = e.getMessage() + "\n";
			for (SQLException curr = e.getNextException(); curr != null; curr = curr.getNextException())
				msg += curr.getMessage() + "\n";
			System.err.println("Error connecting to: " + jdbcURL + "\n" + msg);
			System.exit(-1);
		}

		System.out.println("Connected.  Input commands or 'help' for help");

		in = new BufferedReader(new InputStreamReader(System.in));

		getInput();
	}

	private void getInput() {
		running = true;
		// Any error from a command, SQL or otherwise, is printed and the loop asks for the next
		// command; only getCommand clears running.
		while (running)
			try {
				getCommand();
			} catch (Throwable e) {
				System.err.println(e.getMessage());
			}
	}

	private void getCommand() throws SQLException, IOException {
		// count numbers the prompt for each continuation line: 1>, 2>, and so on.
		int count = 1;
		String cmd = "";
		while (true) {
			System.out.print((count) + "> ");
			System.out.flush();
			String read = in.readLine();
			// Lines are appended with nothing between them, and the keyword checks below test the
			// start of the whole accumulated text, so 'help' is recognised only as the first thing
			// typed.
			cmd += read;
			if (cmd.toUpperCase().startsWith("HELP")) {
				showHelp();
				return;
			}

			if (cmd.toUpperCase().startsWith("COMMIT")) {
				commit();
				return;
			}

			// A null read means standard input has ended, which stops the shell just as quit or
			// exit does.
			if (read == null || cmd.toUpperCase().startsWith("QUIT")
					|| cmd.toUpperCase().startsWith("EXIT")) {
				running = false;
				return;
			}

			// A statement may span lines and is complete once the text ends in a semicolon; for
			// example, 'select *' then 'from t;' gives 'select *from t;'.
			if (cmd.endsWith(";")) {
				break;
			}
			count++;
		}
		System.out.println();

		runCmd(cmd);
		System.out.println();
	}

	private void runCmd(String cmd) throws SQLException {
		if (cmd.toUpperCase().startsWith("SHOW TABLES")) {
			showResults(
						getConnection()
										.getMetaData()
										.getTables(null, null, null, null),
						new ColumnFilter() {
							// Only the TABLE_NAME column is shown; if a column name can't be read,
							// that column is kept.
							public boolean include(ResultSetMetaData md, int colNum) {
								try {
									return md.getColumnName(colNum).equals("TABLE_NAME");
								} catch (SQLException e) {
									return true;
								}
							}
						},
						new RowFilter() {
							@Override
							public boolean include(ResultSetMetaData md, int rowNum, List<String> values) {
								// Index 3 is the fourth column of the getTables result, TABLE_TYPE
								// in the JDBC metadata layout, so rows whose type is SYSTEM TABLE
								// are hidden.
								String val = values.get(3);

								if (val != null && val.equals("SYSTEM TABLE"))
									return false;
								else
									return true;
							}
						});
		} else if (cmd.toUpperCase().startsWith("SHOW TABLE ")) {
			// The substring stops one character early, dropping the trailing semicolon, and the
			// name takes the case the database keeps names in. For example, "show table foo;"
			// looks up "FOO" on Derby and "foo" on PostgreSQL.
			Connection tableConn = getConnection();
			final String tableName = storedName(tableConn, cmd.substring("SHOW TABLE ".length(),
												cmd.length() - 1).trim());
			showResults(
						tableConn
										.getMetaData()
										.getColumns(null, null, tableName, null),
						new ColumnFilter() {
							// Column names hidden from the column listing; columns not in this
							// list, such as COLUMN_NAME and TYPE_NAME, are shown.
							private final List<String>	filter	= new ArrayList<String>();
							{
								filter.add("TABLE_CAT");
								filter.add("TABLE_SCHEM");
								filter.add("DATA_TYPE");
								filter.add("BUFFER_LENGTH");
								filter.add("DECIMAL_DIGITS");
								filter.add("NUM_PREC_RADIX");
								filter.add("SQL_DATA_TYPE");
								filter.add("SQL_DATETIME_SUB");
								filter.add("CHAR_OCTET_LENGTH");
								filter.add("ORDINAL_POSITION SCOPE_CATLOG");
								filter.add("SCOPE_SCHEMA");
								filter.add("SCOPE_TABLE");
								filter.add("SOURCE_DATA_TYPE");
								filter.add("TABLE_NAME");
								filter.add("ORDINAL_POSITION");
								filter.add("SCOPE_CATLOG");
							}

							public boolean include(ResultSetMetaData md, int colNum) {
								try {
									return !filter.contains(md.getColumnName(colNum));
								} catch (SQLException e) {
									return true;
								}
							}
						},
						null);
		} else {
			// Every trailing semicolon is removed before execution, so 'drop table t;;' becomes
			// 'drop table t'.
			cmd = cmd.trim();
			while (cmd.endsWith(";"))
				cmd = cmd.substring(0, cmd.length() - 1);
			exec(cmd);
		}
	}

	/**
	 * Dispatches on the leading keyword: INSERT, UPDATE and DELETE print the update count, SELECT
	 * prints the rows, and anything else runs through a plain Statement with its warnings printed.
	 * Each path that succeeds commits on the same connection it executed on.
	 */
	private void exec(String sql) throws SQLException {
		String upSQL = sql.toUpperCase();
		PreparedStatement stmt = null;

		// This call rolls back and closes the previous command's connection before opening a new
		// one.
		Connection conn = getConnection();
		try {
			if (upSQL.startsWith("INSERT")) {
				stmt = conn.prepareStatement(sql);
				int count = stmt.executeUpdate();
				System.out.println("Added " + count + " items");
			} else if (upSQL.startsWith("UPDATE") || upSQL.startsWith("DELETE")) {
				// On conn, which the commit below ends; another getConnection() would roll it back.
				stmt = conn.prepareStatement(sql);
				int count = stmt.executeUpdate();
				System.out.println("Affected " + count + " items");
			} else if (upSQL.startsWith("SELECT")) {
				stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery();
				showResults(rs);
			} else {
				Statement stmt2 = conn.createStatement();
				try {
					stmt2.execute(sql);
					SQLWarning ws = stmt2.getWarnings();
					if (ws != null) {
						while (ws != null) {
							System.err.println(ws.getMessage());
							ws = ws.getNextWarning();
						}
					}
				} finally {
					stmt2.close();
				}
			}

			// Warnings from the prepared-statement paths go to standard error, one line per
			// chained warning.
			if (stmt != null) {
				SQLWarning ws = stmt.getWarnings();
				if (ws != null) {
					while (ws != null) {
						System.err.println(ws.getMessage());
						ws = ws.getNextWarning();
					}
				}
			}

			conn.commit();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Shows the given result set to the terminal.
	 * 
	 * @param rs
	 * @throws SQLException
	 */
	private void showResults(ResultSet rs) throws SQLException {
		// With no filters, every row and column is shown.
		showResults(rs, null, null);
	}

	/**
	 * Decides for each 1-based column index whether showResults prints that column; values are
	 * still read and widths still counted for hidden columns.
	 */
	public interface ColumnFilter {
		public boolean include(ResultSetMetaData md, int colNum);
	}

	/**
	 * Decides for each row, given its 1-based row number and its string values in column order,
	 * whether the row is kept.
	 */
	public interface RowFilter {
		public boolean include(ResultSetMetaData md, int rowNum,
								List<String> values);
	}

	/**
	 * Shows the given result set, filtering rows/columns as requested
	 * 
	 * @param rs
	 * @param cf
	 *            column filter
	 * @param rf
	 *            row filter
	 * @throws SQLException
	 */
	private void showResults(ResultSet rs, ColumnFilter cf, RowFilter rf)
										throws SQLException {
		try {
			// The first next() both detects an empty result and moves to the first row, which the
			// do-while below reads before advancing.
			if (!rs.next()) {
				System.out.println("No results.");
				return;
			}
			ResultSetMetaData m = rs.getMetaData();

			String line1 = "";
			String line2 = "";
			List<String> cols = new ArrayList<String>();
			List<Integer> widths = new ArrayList<Integer>();
			List<Boolean> includedForCol = new ArrayList<Boolean>();
			List<List<String>> values = new ArrayList<List<String>>();
			// Each width starts at its label's length and grows to the longest trimmed value; for
			// example, label ID with values 7 and 1234 gives width 4.
			for (int i = 1; i <= m.getColumnCount(); i++) {
				boolean included = cf == null || cf.include(m, i);
				includedForCol.add(included);

				String lbl = m.getColumnLabel(i);
				cols.add(lbl);
				widths.add(lbl.length());
			}

			// read vals in
			int rowNum = 1;
			do {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= m.getColumnCount(); i++) {
					String val;
					int type = m.getColumnType(i);
					// Only these JDBC types are read; any other shows as '? (' followed by its
					// numeric type code. A SQL NULL prints as the text null for date and time
					// columns, as 0 for numeric ones, and as blank for string columns.
					switch (type) {
					case Types.LONGNVARCHAR:
					case Types.CHAR:
					case Types.VARCHAR:
						val = rs.getString(i);
						break;
					case Types.DATE:
						val = rs.getDate(i) + "";
						break;
					case Types.TIME:
						val = rs.getTime(i) + "";
						break;
					case Types.TIMESTAMP:
						val = rs.getTimestamp(i) + "";
						break;
					case Types.BIGINT:
						val = rs.getLong(i) + "";
						break;
					case Types.INTEGER:
					case Types.SMALLINT:
						val = rs.getInt(i) + "";
						break;
					case Types.DOUBLE:
						val = rs.getDouble(i) + "";
						break;
					default:
						val = "? (" + type + ")";
					}

					if (val != null)
						val = val.trim();

					if (val != null && val.length() > widths.get(i - 1))
						widths.set(i - 1, val.length());

					row.add(val);
				}

				// Rejected rows still advance rowNum and have already widened the columns.
				if (rf == null || rf.include(m, rowNum, row))
					values.add(row);

				rowNum++;
			} while (rs.next());

			// A header line of padded labels is followed by a line of = signs at the same widths,
			// each cell followed by one space.
			for (int i = 0; i < cols.size(); i++) {
				if (includedForCol.get(i)) {
					String lbl = cols.get(i);
					int width = widths.get(i);
					line1 += TextUtil.pad(lbl, width) + " ";
					line2 += TextUtil.repeat("=", width) + " ";
				}
			}

			System.out.println(line1);
			System.out.println(line2);
			for (List<String> currRow : values) {
				String line = "";
				for (int i = 0; i < currRow.size(); i++) {
					if (includedForCol.get(i)) {
						int width = widths.get(i);
						String val = currRow.get(i);
						line += TextUtil.pad(val != null ? val : "", width) + " ";
					}
				}
				System.out.println(line);
			}
		} finally {
			// The result set is closed on every exit, including the empty case.
			rs.close();
		}
	}

	public void showHelp() {
		System.out.println("Help:\n"
							+ "show tables : shows tables\n"
							+ "show table <table> : shows given table\n"
							+ "commit : commits current transaction\n"
							+ "+<query>; : execs the given query\n"
							+ "quit : exits application");
	}

	/**
	 * The name in the case the database keeps unquoted names in: upper case on Derby and
	 * Firebird, lower case on PostgreSQL, as given where it keeps mixed case.
	 */
	public static String storedName(Connection conn, String name) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		return md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
	}

	/**
	 * Returns a connection
	 * 
	 * @return
	 * @throws SQLException
	 */
	private Connection getConnection() throws SQLException {
		// Any previous connection is rolled back and closed before a new one replaces it, so
		// uncommitted work is discarded. Rollback and close errors are ignored.
		if(conn != null){
			try {
				conn.rollback();
				conn.close();
			}catch (SQLException e) {}
		}
		
		if (user != null)
			conn = DriverManager.getConnection(jdbcURL, user, pass);
		else
			conn = DriverManager.getConnection(jdbcURL);
		// Auto-commit is off, so changes wait for exec's commit or the commit command.
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * Commits the connection last opened by getConnection; nothing happens while conn is null.
	 */
	private void commit() throws SQLException {
		if (conn != null) {
			conn.commit();
			System.out.println("Committed.");
		}
	}
}
