/*
 * Manages a Firebird schema by running isql commands and handing their text output to the Firebird
 * dialect, which parses it into tables, procedures, generators, indexes, triggers and exceptions.
 * Every command gets a fresh ISQL object from getISQL, so no isql session is shared between calls.
 * applyTable compares a table's live shape with a desired Table and issues the column-level DDL
 * needed. The database name, host and credentials are fixed at construction; host defaults to
 * localhost.
 */
package ca.pelvirex.repository.jdbc.firebird;

import ca.pelvirex.sql.schema.Generator;
import ca.pelvirex.sql.schema.Index;
import ca.pelvirex.sql.schema.Procedure;
import ca.pelvirex.sql.schema.SQLDialect;
import ca.pelvirex.sql.schema.SchemaException;
import ca.pelvirex.sql.schema.SchemaManagerImpl;
import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.TableColumn;
import ca.pelvirex.sql.schema.Trigger;
import ca.pelvirex.sql.schema.firebird.ISQL;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class FirebirdManager extends SchemaManagerImpl {
	
	private static final Logger log = Logger.getLogger(FirebirdManager.class);
	private String db;
	private String host = "localhost";
	private String user;
	private String pass;

	public FirebirdManager(FirebirdRepository repo) {
		super(repo, new FirebirdDialect());
	}

	public FirebirdManager(FirebirdRepository repo, String db, String user, String pass) {
		super(repo, new FirebirdDialect());
		this.db = db;
		this.user = user;
		this.pass = pass;
	}

	public FirebirdManager(FirebirdRepository repo, String db, String host, String user, String pass) {
		this(repo, db, user, pass);
		this.host = host;
	}

	/**
	 * An IOException from isql is rethrown unchecked, so callers such as executeUpdate never see
	 * an SQLException from here.
	 */
	public void executeQuery(String sql) {
		try {
			ISQL isql = getISQL();
			isql.exec(sql);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * With no database name set, the no-argument ISQL constructor is used and host, user and pass
	 * are ignored.
	 */
	private ISQL getISQL() {
		ISQL isql;
		if(db != null)
			isql = new ISQL(db, host, user, pass);
		else
			isql = new ISQL();
		return isql;
	}

	protected Table loadTable(String name) {
		String cmd = "show table "+name;
		try {
			// The IOException is wrapped in a RuntimeException, which is what lets applyTable
			// treat any load failure as a table that does not exist.
			List<String> results = getISQL().exec(cmd);
			return (Table) dialect.parse(Table.class, results, new String[] { name });
		} catch (IOException e) {
			throw new RuntimeException("Error running isql: "+cmd, e);
		}
	}

	protected Procedure loadProcedure(String name) throws IOException {
		return (Procedure) dialect.parse(Procedure.class, getISQL().exec("show procedure "+name ), new String[] { name });
	}

	protected Generator loadGenerator(String name) throws IOException {
		return (Generator) dialect.parse(Generator.class, getISQL().exec("show generator "+name ));
	}

	protected Index loadIndex(String name) throws IOException {
		return (Index) dialect.parse(Index.class, getISQL().exec("show index "+name ));
	}

	protected Trigger loadTrigger(String name) throws IOException {
		return (Trigger) dialect.parse(Trigger.class, getISQL().exec("show trigger "+name ));
	}

	protected List<Trigger> loadTriggers() throws IOException {
		List<Trigger> triggers = new ArrayList<Trigger>();
		
		// The first two output lines are treated as a header and skipped. Indented lines are
		// details of the trigger above them. On an unindented line the name is everything after
		// its first space, so "1 MY_TRIG" loads "MY_TRIG".
		List<String> result = getISQL().exec("show triggers");
		if(result.size() > 2) {
			for(int i=2;i<result.size();++i) {
				String curr = result.get(i);
				if(!curr.startsWith(" ")) {
					int pos = curr.indexOf(" ");
					String name = curr.substring(pos).trim();
					triggers.add(loadTrigger(name));
				} else {
					//Ignore info
				}
			}
			return triggers;
		} else {
			return triggers;
		}
	}

	protected List<Table> loadTables() throws IOException {
		List<Table> tables = new ArrayList<Table>();
		
		// isql prints table names in columns separated by runs of spaces, so a line such as "A  B"
		// splits at the first double space and loads both "A" and "B". Blank lines are skipped.
		List<String> result = getISQL().exec("show tables");
		for(int i=0;i<result.size();++i) {
			String curr = result.get(i).trim();
			if(curr.length() > 0) {
				int pos = curr.indexOf("  ");
				if(pos == -1) {
					tables.add(loadTable(curr));
				} else {
					tables.add(loadTable(curr.substring(0,pos)));
					tables.add(loadTable(curr.substring(pos).trim()));
				}
			} else {
				//Ignore info
			}
		}
		return tables;
	}

	public SQLDialect getDialect() {
		return dialect;
	}

	protected void applyTable(Table item) throws IOException {
		log.debug("applyTable()");
		Table existing = null;
		try {
			// Any failure to load, not only a missing table, sends control to the create branch
			// below.
			existing = loadTable(item.name);
		} catch(Exception e) {
			// a table that cannot be loaded is created below
		}
		
		if(existing != null) {
			List<TableColumn> added = new ArrayList<>();
			List<TableColumn> changed = new ArrayList<>();
			List<TableColumn> removed = new ArrayList<>();

			// Columns are matched by name. A column is changed when its nullability, constraint,
			// default, size or type differ, and the new definition is the one kept for the alter
			// statement.
			for(TableColumn curr: existing.columns) {
				TableColumn newField = item.getColumnByName(curr.name);
				if(newField == null) {
					removed.add(curr);
				} else {
					if(
						!(
							curr.canBeNull() == newField.canBeNull()
							&&
							Objects.equals(curr.constraint, newField.constraint)
							&&
							Objects.equals(curr.defaultVal, newField.defaultVal)
							&&
							curr.size == newField.size
							&&
							curr.type == newField.type
						)
					) {
						changed.add(newField);
					}
				}
			}
			for(TableColumn curr: item.columns) {
				if(existing.getColumnByName(curr.name) == null) {
					added.add(curr);
				}
			}
			
			// The message doubles as the change test: when it is empty, no DDL is run for the
			// table.
			String msg = "";
			for(TableColumn curr: added) {
				msg += "\n  adding: "+curr.name;
			}
			for(TableColumn curr: removed) {
				msg += "\n  removing: "+curr.name;
			}
			for(TableColumn curr: changed) {
				msg += "\n  changing: "+curr.name;
			}
			if(msg.length() > 0) {
				log.info("Performing updates to table: "+item.name+msg);
				log.debug("applyTable() 1.1");
				// Statements run in this order: additions first, then removals, then alterations.
				// Each one is committed on its own, so a failure partway leaves the earlier
				// changes applied.
				for(TableColumn curr: added) {
					getISQL().execAndCommit(dialect.getCreateStatements(curr));
				}
				log.debug("applyTable() 1.2");
				for(TableColumn curr: removed) {
					getISQL().execAndCommit(dialect.getDeleteStatements(curr));
				}
				log.debug("applyTable() 1.3");
				for(TableColumn curr: changed) {
					getISQL().execAndCommit(dialect.getAlterStatement(curr));
				}
			}
		} else {
			log.info("Creating table: "+item.name);
			log.debug("applyTable() 2.1");
			if(item.name.toUpperCase().equals("PROGRAMME")) {
				log.debug("break");
			}
			
			getISQL().execAndCommit(dialect.getCreateStatements(item));
			log.debug("applyTable() 2.2");
		}
		log.debug("/applyTable()");
	}

	protected void applyTableColumn(TableColumn item) throws IOException {
		getISQL().execAndCommit(dialect.getAlterStatement(item));
		
	}

	protected List<Index> loadIndexes() throws IOException {
		// Every output line, blank ones included, is passed to the dialect parser as its own index
		// description.
		List<String> idxStrs = getISQL().exec("show index");
		List<Index> idxs = new ArrayList<Index>();
		
		for(String idxStr: idxStrs) {
			idxs.add((Index) dialect.parse(Index.class, idxStr));
		}
		log.debug("Loaded "+idxs.size()+" Indexes");
		return idxs;
	}

	protected List<Generator> loadGenerators() throws IOException {
		// As with indexes, each output line is parsed separately into one generator.
		List<String> genStrs = getISQL().exec("show generators");
		List<Generator> gens = new ArrayList<Generator>();
		
		for(String genStr: genStrs) {
			gens.add((Generator) dialect.parse(Generator.class, genStr));
		}
		log.debug("Loaded "+gens.size()+" Generators");
		return gens;
	}

	protected List<SchemaException> loadExceptions() throws IOException {
		List<SchemaException> exps = new ArrayList<SchemaException>();
		// Each output line of the exceptions listing becomes one parsed SchemaException.
		List<String> expStrs = getISQL().exec("show exceptions");
		
		for(String expStr: expStrs) {
			exps.add((SchemaException) dialect.parse(SchemaException.class, expStr));
		}
		log.debug("Loaded "+exps.size()+" exceptions");
		return exps;
	}

	protected List<Procedure> loadProcedures() throws IOException {
		List<Procedure> procs = new ArrayList<Procedure>();
		List<String> procStrs = getISQL().exec("show procedures");
		
		// The names are listed under a header that ends in a "====" line, each procedure is then
		// loaded by its name.
		boolean listed = false;
		for(String procStr: procStrs) {
			if(listed && procStr.trim().length() > 0 && !procStr.startsWith(" "))
				procs.add(loadProcedure(procStr.split(" ")[0]));
			listed |= procStr.startsWith("=");
		}
		
		log.debug("Loaded "+procs.size()+" procedures");
		return procs;
	}

	public List<String> getTableNames() throws IOException {
		List<String> tables = new ArrayList<String>();
		
		// Uses the same two-column splitting as loadTables, but returns only the names without
		// loading each table.
		List<String> result = getISQL().exec("show tables");
		for(int i=0;i<result.size();++i) {
			String curr = result.get(i).trim();
			if(curr.length() > 0) {
				int pos = curr.indexOf("  ");
				if(pos == -1) {
					tables.add(curr);
				} else {
					tables.add(curr.substring(0,pos));
					tables.add(curr.substring(pos).trim());
				}
			} else {
				//Ignore info
			}
		}
		return tables;
	}

	@Override
	protected void executeUpdate(String sql) throws SQLException {
		executeQuery(sql);
	}

	@Override
	public boolean exists(Table table, Connection conn) {
		try {
			// The probe selects an id column, so a table without one also reports false.
			ResultSet rs = conn.prepareStatement("select id from "+table.name).executeQuery();
			rs.next();
			rs.close();
			log.debug("Found existing table: "+table.name);
		} catch (SQLException e) {
			log.info("Could not find existing table: "+table.name);
			return false;
		} finally {
			try {
				// The rollback ends the probe's transaction on the caller's connection, whether
				// the probe succeeded or failed.
				conn.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}
