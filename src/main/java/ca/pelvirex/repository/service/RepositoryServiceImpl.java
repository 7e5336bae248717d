/*
 * Runs an SQL command on a freshly opened JDBC connection and packs the outcome into QueryResults,
 * with the command's leading keyword choosing between a metadata listing, an update count, a paged
 * select or plain execution. setResults turns a ResultSet into string rows, with optional column
 * and row filters. SQL errors and warnings come back as error texts instead of being thrown. The
 * other methods delegate to a pooled repository connection, the exporter and the registered
 * repository classes.
 */
package ca.pelvirex.repository.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.resource.ResourceValue;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.io.Exporter;
import ca.pelvirex.repository.io.RepositoryIO;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.JDBCShell;
import ca.pelvirex.repository.mapping.SQLUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Publish
public class RepositoryServiceImpl implements RepositoryService {

	/**
	 * Spanning -1 means no upper limit, so every row from index 0 is returned.
	 */
	public QueryResults execQuery(String sql) throws SQLException {
		return execQueryAgain(sql, 0, -1);
	}
	
	public QueryResults execQueryAgain(String sql, int startingFrom, int spanning) throws SQLException {
		QueryResults results = new QueryResults();
		// upSQL keeps any leading whitespace of the raw text, while the SHOW TABLES test below
		// uses the trimmed text.
		String upSQL = sql.toUpperCase();
		sql = sql.trim();
		
		// Removes every trailing semicolon, so "SELECT 1;;" is run as "SELECT 1".
		while(sql.endsWith(";"))
			sql = sql.substring(0, sql.length()-1);
		
		Connection conn = JDBCRepository.openConnection();
		PreparedStatement stmt = null;
		try {
			// Lists the tables with only TABLE_NAME shown. Rows whose fourth value, TABLE_TYPE in
			// the standard getTables layout, is "SYSTEM TABLE" are dropped.
			if(sql.toUpperCase().startsWith("SHOW TABLES")) {
				setResults(results, conn.getMetaData().getTables(null, null, null, null),
						new JDBCShell.ColumnFilter() {
							@Override
							public boolean include(ResultSetMetaData md, int colNum) {
								try {
									return md.getColumnName(colNum).equals("TABLE_NAME");
								} catch (SQLException e) {
									// A column whose name cannot be read is shown.
									return true;
								}
							}
						}, new JDBCShell.RowFilter() {
							@Override
							public boolean include(ResultSetMetaData md, int rowNum, List<String> values) {
								String val = values.get(3);
								if(val!=null && val.equals("SYSTEM TABLE"))
									return false;
								return true;
							}
						});
			} else if(upSQL.startsWith("SHOW TABLE ")) {
				// Taken from the trimmed command, in the case the database keeps its names in.
				String tableName = JDBCShell.storedName(conn, sql.substring("SHOW TABLE ".length()).trim());
				// Lists the columns of the named table with the names in filter hidden; the null
				// row filter keeps every row.
				setResults(results, conn.getMetaData().getColumns(null, null, tableName, null),
						new JDBCShell.ColumnFilter() {
							// Hidden columns still hold their values in each row; only their shown
							// flag is false.
							private final List<String> filter = new ArrayList<String>();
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
							
							@Override
							public boolean include(ResultSetMetaData md, int colNum) {
								try {
									return !filter.contains(md.getColumnName(colNum));
								} catch (SQLException e) {
									return true;
								}
							}
						}, null);
			} else if(upSQL.startsWith("INSERT")) {
				stmt = conn.prepareStatement(sql);
				int count = stmt.executeUpdate();
				results.setMessage("Added "+count+" items");
			} else if(upSQL.startsWith("UPDATE") || upSQL.startsWith("DELETE")) {
				stmt = conn.prepareStatement(sql);
				int count = stmt.executeUpdate();
				results.setMessage("Affected "+count+" items");
			} else if(upSQL.startsWith("SELECT")) {
				stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery();
				setResults(results, rs);
				// The whole result is read first and then trimmed. With 50 rows, startingFrom 10
				// and spanning 20, rows 30 to 49 are cleared first and rows 0 to 9 after, leaving
				// the original rows 10 to 29. Clearing the tail first keeps the head indexes
				// valid.
				int total = results.size();
				if(spanning>=0)
					results.subList(Math.min(startingFrom+spanning, total), total).clear();
				results.subList(0, Math.min(startingFrom, total)).clear();
				results.setScope(startingFrom, spanning, total);
			} else {
				// Assume it's only executable 
				Statement stmt2 = conn.createStatement();
				// Warnings from a plain statement become error texts, and the statement is closed
				// even if execute throws.
				try {
					stmt2.execute(sql);
					SQLWarning ws = stmt2.getWarnings();
					if(ws!=null) {
						while(ws!=null) {
							results.addError(ws.getMessage());
							ws = ws.getNextWarning();
						}
					}
				} finally {
					stmt2.close();
				}
			}
			// Only the INSERT, UPDATE, DELETE and SELECT branches set stmt; the SHOW and plain
			// branches leave it null.
			if(stmt!=null) {
				SQLWarning ws = stmt.getWarnings();
				if(ws!=null) {
					while(ws!=null) {
						results.addError(ws.getMessage());
						ws = ws.getNextWarning();
					}
				}
			}
		} catch (SQLException e) {
			// The exception and each chained next exception are recorded as error texts, and the
			// method then returns normally.
			results.addError(e.getMessage());
			SQLException e1 = e.getNextException();
			while(e1!=null) {
				results.addError(e1.getMessage());
				e1 = e1.getNextException();
			}
			
		} finally {
			// Runs after errors too, so the connection is committed and closed on every path; an
			// SQLException from close or commit propagates to the caller.
			if(stmt!=null)
				stmt.close();
			conn.commit();
			conn.close();
		}
		
		return results;
	}

	private void setResults(QueryResults results, ResultSet rs) throws SQLException {
		setResults(results, rs, null, null);
	}
	
	/**
	 * Columns are registered from the metadata even when the result has no rows. Every row holds
	 * all columns, shown or not. rowNum counts from 1 over every row read, including rows the
	 * filter drops.
	 */
	private void setResults(QueryResults results, ResultSet rs, JDBCShell.ColumnFilter cf, JDBCShell.RowFilter rf) throws SQLException {
		try {
			// The first next call decides whether any row exists, and the do-while reads that row
			// before advancing.
			boolean hadRow = rs.next();
			ResultSetMetaData m = rs.getMetaData();
			for(int colIndex=1; colIndex<=m.getColumnCount(); colIndex++) {
				boolean shown = cf == null || cf.include(m, colIndex);
				results.addColumn(m.getColumnLabel(colIndex), sqlTypeToName(m.getColumnType(colIndex)), shown);
			}
			if(hadRow){
				int rowNum=1;
				do {
					List<String> row = new ArrayList<String>();
					for(int col=1; col<=m.getColumnCount(); col++) {
						String val = null;
						int type = m.getColumnType(col);

						// Values are converted by JDBC type. An SQL NULL in a number column reads
						// as "0", a NULL date or time reads as "null", and an unlisted type such
						// as Types.DECIMAL (3) gives "? (3)".
						switch(type) {
						case Types.INTEGER:
						case Types.SMALLINT:
							val = ""+rs.getInt(col);
							break;
						case Types.BIGINT:
							val = ""+rs.getLong(col);
							break;
						case Types.CHAR:
						case Types.VARCHAR:
						case Types.LONGNVARCHAR:
							val = rs.getString(col);
							break;
						case Types.DATE:
							val = ""+rs.getDate(col);
							break;
						case Types.TIME:
							val = ""+rs.getTime(col);
							break;
						case Types.TIMESTAMP:
							val = ""+rs.getTimestamp(col);
							break;
						case Types.DOUBLE:
							val = ""+rs.getDouble(col);
							break;
						default:
							val = "? ("+type+")" ;
						}
						// Only the getString branch can give null here; it is stored as an empty
						// string.
						if(val==null) val="";
						row.add(val);
					}
					if(rf==null || rf.include(m, rowNum, row))
						results.add(row);
					rowNum++;
				} while(rs.next());
			}
		} finally {
			// The ResultSet is closed even if reading fails.
			rs.close();
		}
	}
	
	/**
	 * Unlisted types give "UNKNOWN (n)", and LONGNVARCHAR is reported as "LONGVARCHAR".
	 */
	private String sqlTypeToName(int type) {
		switch(type) {
		case Types.INTEGER: return "INTEGER";
		case Types.SMALLINT: return "SMALLINT";
		case Types.CHAR: return "CHAR";
		case Types.VARCHAR: return "VARCHAR";
		case Types.LONGNVARCHAR: return "LONGVARCHAR";
		case Types.DATE: return "DATE";
		case Types.TIME: return "TIME";
		case Types.TIMESTAMP: return "TIMESTAMP";
		case Types.BIGINT: return "BIGINT";
		case Types.DOUBLE: return "DOUBLE";
		default: return "UNKNOWN ("+type+")";
		}
	}

	/**
	 * The borrowed connection is returned even if the call throws, which is what a
	 * SerializingObjectRepositoryConnection does with NotYetImplementedException.
	 */
	public List<Class<?>> getStoredClasses() {
		ObjectRepositoryConnection conn = Repository.getRepository().takeConnection();
		try {
			return conn.getStoredClasses();
		} finally {
			Repository.getRepository().returnConnection(conn);
		}
	}

	public File exportAll() throws IOException, ObjectRepositoryException {
		// The current time in milliseconds keeps export names apart, and the file is deleted when
		// the JVM exits.
		Exporter exporter = RepositoryIO.createExporter("html/admin/dev/repository/exports/export-"+System.currentTimeMillis()+".zip");
		File exportFile = exporter.export();
		exportFile.deleteOnExit();
		return exportFile;
	}

	/**
	 * Like exportAll, but only the given classes are added to the exporter before export.
	 */
	public File exportClasses(List<Class<?>> classes) throws IOException, ObjectRepositoryException {
		Exporter exporter = RepositoryIO.createExporter("html/admin/dev/repository/exports/export-"+System.currentTimeMillis()+".zip");
		exporter.addClasses(classes);
		File exportFile = exporter.export();
		exportFile.deleteOnExit();
		return exportFile;
	}
	
	/**
	 * Always throws NotImplementedException.
	 */
	public List<String> importFrom(File xmlFile) {
		throw new NotImplementedException("Importer has issues");
	}

	@Override
	public Map<String, String> getKnownDatabaseDriversByName() {
		// Returns SQLUtil's shared map directly.
		return SQLUtil.driverNameByType;
	}

	@Override
	public List<RepositoryClassInfo> getKnownRepositoryClasses() {
		// Builds one RepositoryClassInfo for each registered ObjectRepository class, in the order
		// they are loaded.
		List<Class<ObjectRepository>> repoClasses = ResourceValue.loadRegisteredClasses(ObjectRepository.class);
		List<RepositoryClassInfo> results = new ArrayList<RepositoryService.RepositoryClassInfo>();
		for(Class<ObjectRepository> curr:repoClasses) {
			results.add(new RepositoryClassInfo(curr));
		}
		return results;
	}
}
