/*
 * Manages a database schema for a repository by routing each load, apply and delete request to a
 * per-kind hook (table, trigger, index, generator, exception, procedure), leaving most hooks to
 * subclasses. SQL text comes from the SQLDialect, and the subclass's executeQuery and
 * executeUpdate run it. load() caches one Schema per instance, and migrateSchema diffs that cached
 * schema against a target by table name and then column name. A static registry shared by every
 * instance records persistent classes and their versions in the CLASS_SCHEMA_INFO table. loadKnown
 * fills it once per JVM, getKnownSchema adds new classes, and hasChanged compares stored versions
 * with code versions up the superclass chain.
 */
package ca.pelvirex.sql.schema;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.throwable.NotSupportedError;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.jdbc.ClassSchemaInfo;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.PersistentObjectImpl;
import ca.pelvirex.util.HitEnterWaiter;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A subclass must supply loadTable(String), executeQuery, executeUpdate and exists(Table,
 * Connection). It must also override the hooks for every kind its database supports, because the
 * defaults throw InvalidClassException.
 */
public abstract class SchemaManagerImpl implements SchemaManager {

	private static final Logger log = Logger.getLogger(SchemaManagerImpl.class);
	protected SQLDialect dialect;
	protected Schema schema;
	/**
	 * True only after load() has built the schema itself. migrateSchema drops target-absent tables
	 * only when this is set.
	 */
	private boolean fullyLoaded = false;
	protected final JDBCRepository repo;

	/**
	 * Static map shared by every instance in the JVM, keyed by the upper-cased class name (for
	 * example "ca.x.Foo" becomes "CA.X.FOO"). loadKnown fills it from stored rows, and
	 * getKnownSchema fills it when it registers a new class.
	 */
	private static transient Map<String, ClassSchemaInfo> knownClassSchemaByUpClassName = new HashMap<String, ClassSchemaInfo>();
	/**
	 * Holds the same classes as the map's values. getKnownClasses hands out this list itself, so
	 * callers see later additions.
	 */
	private static transient List<Class<?>> knownClasses = new ArrayList<Class<?>>();

	/**
	 * Set only at the very end of loadKnown, so a failed run is retried on the next call.
	 */
	private static boolean knownLoaded = false;

	public SchemaManagerImpl(JDBCRepository repo, SQLDialect dialect) {
		this.dialect = dialect;
		this.repo = repo;
	}

	public SQLDialect getDialect() {
		return dialect;
	}

	public Table loadTable(Class<?> forClass) {
		throw new NotSupportedError();
	}

	/**
	 * Matches with equals, so only the exact classes listed are handled; a subclass of Table
	 * reaches the final exception. The name is passed unchanged to the kind's hook.
	 */
	public SchemaObject load(Class<?> ofType, String name) throws IOException {
		if (!ReflectionCache.getCache(ofType).eventuallyExtends(SchemaObject.class)) {
			throw new InvalidClassException(
					"Class: " + ofType + " was expected to be a " + SchemaObject.class.getName());
		}
		if (ofType.equals(Table.class)) {
			return loadTable(name);
		}
		if (ofType.equals(Trigger.class)) {
			return loadTrigger(name);
		}
		if (ofType.equals(Index.class)) {
			return loadIndex(name);
		}
		if (ofType.equals(Generator.class)) {
			return loadGenerator(name);
		}
		if (ofType.equals(SchemaException.class)) {
			return loadException(name);
		}
		if (ofType.equals(Procedure.class)) {
			return loadProcedure(name);
		}
		throw new InvalidClassException(
				"Cannot handle schema objects of class: " + ofType.getName() + " in: " + this.getClass().getName());
	}

	/**
	 * loadAsIn treats a null result as "not in the database" and skips it.
	 */
	protected abstract Table loadTable(String name);

	/**
	 * Each default single-object loader throws InvalidClassException, which is an IOException, so
	 * callers must catch it as one.
	 */
	protected Trigger loadTrigger(String name) throws InvalidClassException, IOException {
		throw new InvalidClassException("Unsupported: " + Trigger.class.getName() + " by: " + this.getClass().getName());
	}

	protected Index loadIndex(String name) throws InvalidClassException, IOException {
		throw new InvalidClassException("Unsupported: " + Index.class.getName() + " by: " + this.getClass().getName());
	}

	protected Generator loadGenerator(String name) throws InvalidClassException, IOException {
		throw new InvalidClassException(
				"Unsupported: " + Generator.class.getName() + " by: " + this.getClass().getName());
	}

	protected SchemaException loadException(String name) throws InvalidClassException {
		throw new InvalidClassException(
				"Unsupported: " + SchemaException.class.getName() + " by: " + this.getClass().getName());
	}

	protected Procedure loadProcedure(String name) throws InvalidClassException, IOException {
		throw new InvalidClassException(
				"Unsupported: " + Procedure.class.getName() + " by: " + this.getClass().getName());
	}

	/**
	 * The list counterpart of load(Class, String), using the same exact-class dispatch.
	 */
	public List<?> load(Class<?> ofType) throws IOException {
		if (!ReflectionCache.getCache(ofType).eventuallyImplements(SchemaObject.class)) {
			throw new InvalidClassException(
					"Class: " + ofType + " was expected to be a " + SchemaObject.class.getName());
		}
		if (ofType.equals(Table.class)) {
			return loadTables();
		}
		if (ofType.equals(Trigger.class)) {
			return loadTriggers();
		}
		if (ofType.equals(Index.class)) {
			return loadIndexes();
		}
		if (ofType.equals(Generator.class)) {
			return loadGenerators();
		}
		if (ofType.equals(SchemaException.class)) {
			return loadExceptions();
		}
		if (ofType.equals(Procedure.class)) {
			return loadProcedures();
		}
		throw new InvalidClassException(
				"Cannot handle schema objects of class: " + ofType.getName() + " in: " + this.getClass().getName());
	}

	/**
	 * With these defaults, load() fails on its first call unless the subclass overrides all six
	 * list loaders.
	 */
	protected List<Table> loadTables() throws InvalidClassException, IOException {
		throw new InvalidClassException("Unsupported: " + Table.class.getName() + " by: " + this.getClass().getName());
	}

	protected List<Trigger> loadTriggers() throws InvalidClassException, IOException {
		throw new InvalidClassException("Unsupported: " + Trigger.class.getName() + " by: " + this.getClass().getName());
	}

	protected List<Index> loadIndexes() throws InvalidClassException, IOException {
		throw new InvalidClassException("Unsupported: " + Index.class.getName() + " by: " + this.getClass().getName());
	}

	protected List<Generator> loadGenerators() throws InvalidClassException, IOException {
		throw new InvalidClassException(
				"Unsupported: " + Generator.class.getName() + " by: " + this.getClass().getName());
	}

	protected List<SchemaException> loadExceptions() throws InvalidClassException, IOException {
		throw new InvalidClassException(
				"Unsupported: " + SchemaException.class.getName() + " by: " + this.getClass().getName());
	}

	protected List<Procedure> loadProcedures() throws InvalidClassException, IOException {
		throw new InvalidClassException(
				"Unsupported: " + Procedure.class.getName() + " by: " + this.getClass().getName());
	}

	/**
	 * fullyLoaded is cleared first and set again only when the schema is built in this call. A
	 * call that returns the already cached schema therefore leaves it false, and migrateSchema
	 * will then drop nothing.
	 */
	public Schema load() throws SQLException, IOException {
		fullyLoaded = false;
		if (schema == null) {
			schema = new Schema();
			// schema is assigned before the loads, so an exception in any of them leaves that
			// partly filled object cached. Only reload() discards it. The casts are unchecked and
			// rely on each list loader returning its own kind.
			schema.indexes = (List<Index>) load(Index.class);
			schema.generators = (List<Generator>) load(Generator.class);
			schema.exceptions = (List<SchemaException>) load(SchemaException.class);
			schema.procedures = (List<Procedure>) load(Procedure.class);
			schema.tables = (List<Table>) load(Table.class);
			schema.triggers = (List<Trigger>) load(Trigger.class);
			this.fullyLoaded = true;
		}
		return schema;
	}

	/**
	 * Clearing the cache forces load() to read every kind from the database again and to set
	 * fullyLoaded anew.
	 */
	public Schema reload() throws SQLException, IOException {
		schema = null;
		return load();
	}

	/**
	 * Uses the same exact-class matching as load. TableColumn is accepted here, so a single column
	 * can be applied without its table.
	 */
	public void apply(SchemaObject obj) throws IOException {
		if (obj.getClass().equals(Table.class)) {
			applyTable((Table) obj);
		} else if (obj.getClass().equals(Trigger.class)) {
			applyTrigger((Trigger) obj);
		} else if (obj.getClass().equals(Index.class)) {
			applyIndex((Index) obj);
		} else if (obj.getClass().equals(SchemaException.class)) {
			applyException((SchemaException) obj);
		} else if (obj.getClass().equals(Procedure.class)) {
			applyProcedure((Procedure) obj);
		} else if (obj.getClass().equals(TableColumn.class)) {
			applyTableColumn((TableColumn) obj);
		} else if (obj.getClass().equals(Generator.class)) {
			applyGenerator((Generator) obj);
		} else
			throw new InvalidClassException(
					"Cannot handle schema objects of class: " + obj.getClass().getName() + " in: " + this.getClass().getName());
	}

	protected void applyTable(Table item) throws InvalidClassException, IOException {
		throw new InvalidClassException("Unsupported: " + item.getClass().getName() + " by: " + this.getClass().getName());
	}

	protected void applyTrigger(Trigger item) throws InvalidClassException {
		throw new InvalidClassException("Unsupported: " + item.getClass().getName() + " by: " + this.getClass().getName());
	}

	protected void applyIndex(Index item) throws InvalidClassException {
		throw new InvalidClassException("Unsupported: " + item.getClass().getName() + " by: " + this.getClass().getName());
	}

	protected void applyProcedure(Procedure item) throws InvalidClassException {
		throw new InvalidClassException("Unsupported: " + item.getClass().getName() + " by: " + this.getClass().getName());
	}

	protected void applyException(SchemaException item) throws InvalidClassException {
		throw new InvalidClassException("Unsupported: " + item.getClass().getName() + " by: " + this.getClass().getName());
	}

	protected void applyTableColumn(TableColumn item) throws InvalidClassException, IOException {
		throw new InvalidClassException("Unsupported: " + item.getClass().getName() + " by: " + this.getClass().getName());
	}

	/**
	 * A generator the database does not have yet is created; one it has is left as it is.
	 */
	protected void applyGenerator(Generator item) throws IOException {
		// The check relies on loadGenerator returning null for a missing generator. With the
		// default loadGenerator it throws before anything is created. A failing create statement
		// surfaces as a RuntimeException.
		if (loadGenerator(item.name) == null) {
			executeQueriesQuiet(dialect.getCreateStatements(item));
		}
	}

	/**
	 * Applies triggers, generators, exceptions, tables and procedures, in that order. Each object
	 * has its own try, so a failure is only logged and the remaining objects are still applied.
	 */
	public void apply(Schema schema) {
		for (Trigger trigger : schema.triggers) {
			try {
				this.apply(trigger);
			} catch (Exception e) {
				log.warn("Error applying schema", e);
			}
		}
		for (Generator gen : schema.generators) {
			try {
				this.apply(gen);
			} catch (Exception e) {
				log.warn("Error applying schema", e);
			}
		}

		for (SchemaException except : schema.exceptions) {
			try {
				this.apply(except);
			} catch (Exception e) {
				log.warn("Error applying schema", e);
			}
		}

		for (Table table : schema.tables) {
			try {
				this.apply(table);
			} catch (Exception e) {
				log.warn("Error applying schema", e);
			}
		}

		for (Procedure proc : schema.procedures) {
			try {
				this.apply(proc);
			} catch (Exception e) {
				log.warn("Error applying schema", e);
			}
		}
	}

	/**
	 * The schema is built from the class's JSQL mapping, not read from the database.
	 */
	public Schema createFor(Class<?> forClass) {
		return JSQLMappings.getJSQLMappingQuiet(forClass).getSchema();
	}

	/**
	 * Prints the dialect's create statements of the schema's generators, tables, indexes,
	 * procedures and triggers, in that order, each statement ended, then the procedures' alter
	 * statements, which give them their bodies.
	 */
	public void write(Schema schema, PrintStream out) {
		List<SchemaObject> all = new ArrayList<SchemaObject>(schema.generators);
		all.addAll(schema.tables);
		all.addAll(schema.indexes);
		all.addAll(schema.procedures);
		all.addAll(schema.triggers);
		for (SchemaObject obj : all) {
			printStatements(dialect.getCreateStatements(obj), out);
		}
		for (Procedure proc : schema.procedures) {
			out.println(dialect.getAlterStatement(proc));
		}
	}

	/**
	 * Prints each statement on a line of its own, ended by ';' unless it already ends with the '^'
	 * terminator, so the text runs as a script.
	 */
	public static void printStatements(List<String> statements, PrintStream out) {
		for (String sql : statements) {
			// Only the trimmed text is tested; the printed text keeps its whitespace. For example
			// "select 1" prints as "select 1;", while "create procedure p ... ^" prints unchanged.
			out.println(sql.trim().endsWith("^") ? sql : sql + ";");
		}
	}

	/**
	 * Opens a connection for each call and closes it in finally, even when the check throws. A
	 * SQLException from opening or closing becomes an unchecked ObjectRepositoryError.
	 */
	public boolean exists(SchemaObject obj) {
		try {
			Connection conn = repo.createSQLConnection();
			try {
				return exists(obj, conn);
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			throw new ObjectRepositoryError("Error taking connection", e);
		}
	}

	/**
	 * The cast makes Java pick the abstract exists(Table, Connection). Every other kind throws
	 * NotSupportedError.
	 */
	public boolean exists(SchemaObject obj, Connection conn) {
		if (obj.getClass().equals(Table.class)) {
			return exists((Table) obj, conn);
		}
		throw new NotSupportedError("Existance verification for: " + obj.getClass().getName() + " does not exist.");
	}

	/**
	 * Diffs against the cached schema without loading it. If load() was never called, the cached
	 * schema is empty, so every target table is applied as new. Example: cached A and B, target B
	 * and C gives C applied, B migrated, and A deleted only when fullyLoaded.
	 */
	public void migrateSchema(Schema toSchema) throws IOException, SQLException {
		if (schema == null)
			schema = new Schema();
		// add from and update
		for (Table toTable : toSchema.tables) {
			Table fromTable = schema.getTableByName(toTable.name);
			if (fromTable == null) {
				this.apply(toTable);
			} else {
				migrateTable(fromTable, toTable);
			}
		}
		// tables missing from the target are only dropped when the current schema was fully loaded
		if (fullyLoaded) {
			for (Table fromTable : schema.tables) {
				Table toTable = toSchema.getTableByName(fromTable.name);
				if (toTable == null) {
					deleteTable(fromTable);
				}
			}
		}
	}

	/**
	 * Adds to the cached schema each database object the target names that the cache does not yet
	 * hold, kind by kind: indexes, tables, generators, exceptions, triggers. With default hooks,
	 * the first kind whose loader is not overridden throws and stops the rest.
	 */
	private void loadAsIn(Schema toSchema) throws InvalidClassException, IOException {
		if (schema == null)
			schema = new Schema();
		for (Index curr : toSchema.indexes) {
			if (!schema.hasIndex(curr.name)) {
				Index loaded = this.loadIndex(curr.name);
				if (loaded != null)
					schema.indexes.add(loaded);
			}
		}
		for (Table curr : toSchema.tables) {
			if (!schema.hasTable(curr.name)) {
				Table loaded = this.loadTable(curr.name);
				if (loaded != null)
					schema.tables.add(loaded);
			}
		}
		for (Generator curr : toSchema.generators) {
			if (!schema.hasGenerator(curr.name)) {
				Generator loaded = this.loadGenerator(curr.name);
				if (loaded != null)
					schema.generators.add(loaded);
			}
		}
		for (SchemaException curr : toSchema.exceptions) {
			if (!schema.hasSchemaException(curr.name)) {
				SchemaException loaded = this.loadException(curr.name);
				if (loaded != null)
					schema.exceptions.add(loaded);
			}
		}
		for (Trigger curr : toSchema.triggers) {
			if (!schema.hasTrigger(curr.name)) {
				Trigger loaded = this.loadTrigger(curr.name);
				if (loaded != null)
					schema.triggers.add(loaded);
			}
		}
	}

	/**
	 * Columns are matched by name. New ones are added and shared ones migrated first; only then
	 * are columns the target lacks offered for deletion.
	 */
	private void migrateTable(Table fromTable, Table toTable) throws IOException {
		for (TableColumn toCol : toTable.columns) {
			TableColumn fromCol = fromTable.getColumnByName(toCol.name);
			if (fromCol == null) {
				// The size is shown only when positive, giving e.g. "(VARCHAR(40))" for size 40
				// but just the type name for size 0.
				log.info("Adding table column: " + toTable.name + "." + toCol.name + " ("
						+ dialect.getTypeName(toCol.type) + (toCol.size > 0 ? "(" + toCol.size + ")" : "") + ")");
				log.warn("Required?? Needs validation.");
				this.add(toCol);
			} else {
				migrateColumn(fromCol, toCol);
			}
		}
		for (TableColumn fromCol : fromTable.columns) {
			TableColumn toCol = toTable.getColumnByName(fromCol.name);
			if (toCol == null) {
				deleteColumn(fromCol);
			}
		}
	}

	/**
	 * Runs the dialect's create statements for the column as updates; the first failure stops the
	 * rest with a RuntimeException.
	 */
	private void add(TableColumn toCol) throws IOException {
		executeUpdatesQuiet(dialect.getCreateStatements(toCol));
	}

	/**
	 * Columns are compared by the text of their dialect alter statements. Nothing runs if either
	 * statement is null or the two are equal. When they differ, only the target's statement is
	 * executed.
	 */
	private void migrateColumn(TableColumn fromCol, TableColumn toCol) throws IOException {
		String oldStmt = dialect.getAlterStatement(fromCol);
		String newStmt = dialect.getAlterStatement(toCol);
		if (oldStmt != null && newStmt != null && !oldStmt.equals(newStmt)) {
			log.info("Altering table column: " + fromCol.table.name + "." + fromCol.name + "\n  was: " + oldStmt
					+ "\n  is: " + newStmt);
			executeUpdateQuiet(newStmt);
		}
	}

	/**
	 * The schema-changing paths, such as generator creation and deletes, run their statements
	 * through this method via the Quiet wrappers.
	 */
	protected abstract void executeQuery(String sql) throws SQLException;

	/**
	 * Stops at the first failing statement; statements already run are not undone here.
	 */
	protected void executeQueries(List<String> sql) throws SQLException {
		for (String statement : sql) {
			executeQuery(statement);
		}
	}

	/**
	 * Wraps the checked SQLException in a RuntimeException carrying the failing SQL text.
	 */
	protected void executeQueryQuiet(String sql) {
		try {
			executeQuery(sql);
		} catch (SQLException e) {
			throw new RuntimeException("Error running sql: " + sql, e);
		}
	}

	protected void executeQueriesQuiet(List<String> sql) {
		for (String statement : sql) {
			executeQueryQuiet(statement);
		}
	}

	/**
	 * Column adds and alters are run through this method rather than executeQuery.
	 */
	protected abstract void executeUpdate(String sql) throws SQLException;

	protected void executeUpdateQuiet(String sql) {
		try {
			executeUpdate(sql);
		} catch (SQLException e) {
			throw new RuntimeException("Error running sql: " + sql, e);
		}
	}

	protected void executeUpdates(List<String> sql) throws SQLException {
		for (String statement : sql) {
			executeUpdate(statement);
		}
	}

	/**
	 * Behaves like executeQueriesQuiet, but for updates, with the wrapping done inline.
	 */
	protected void executeUpdatesQuiet(List<String> sql) {
		for (String statement : sql) {
			try {
				executeUpdate(statement);
			} catch (SQLException e) {
				throw new RuntimeException("Error running sql: " + statement, e);
			}
		}
	}

	/**
	 * Asks on standard output and waits through a HitEnterWaiter constructed with 5. The column is
	 * dropped only when waitForEnter returns true; otherwise it is kept and the migration
	 * continues.
	 */
	private void deleteColumn(TableColumn fromCol) throws IOException {
		System.out.println("Hit enter to delete column: " + fromCol.table.name + "." + fromCol.name + " ("
				+ dialect.getTypeName(fromCol.type) + (fromCol.size > 0 ? "(" + fromCol.size + ")" : "") + ")");
		if (new HitEnterWaiter(5).waitForEnter()) {
			System.out.println("Deleting...");
			executeQueriesQuiet(dialect.getDeleteStatements(fromCol));
		} else {
			System.out.println("Won't delete.");
		}
	}

	/**
	 * Unlike apply, this dispatch has no TableColumn or Generator branch, so those kinds throw
	 * InvalidClassException here.
	 */
	public void delete(SchemaObject obj) throws IOException {
		if (obj.getClass().equals(Table.class)) {
			this.deleteTable((Table) obj);
		} else if (obj.getClass().equals(Trigger.class)) {
			this.deleteTrigger((Trigger) obj);
		} else if (obj.getClass().equals(Index.class)) {
			this.deleteIndex((Index) obj);
		} else if (obj.getClass().equals(SchemaException.class)) {
			this.deleteException((SchemaException) obj);
		} else if (obj.getClass().equals(Procedure.class)) {
			this.deleteProcedure((Procedure) obj);
		} else
			throw new InvalidClassException(
					"Cannot handle schema objects of class: " + obj.getClass().getName() + " in: " + this.getClass().getName());
	}

	/**
	 * The object-level delete hooks run the dialect's drop statements at once, without the prompt
	 * that deleteColumn uses.
	 */
	protected void deleteProcedure(Procedure procedure) throws IOException {
		executeQueriesQuiet(dialect.getDeleteStatements(procedure));
	}

	protected void deleteException(SchemaException exception) throws IOException {
		executeQueriesQuiet(dialect.getDeleteStatements(exception));
	}

	protected void deleteIndex(Index index) throws IOException {
		executeQueriesQuiet(dialect.getDeleteStatements(index));
	}

	protected void deleteTrigger(Trigger trigger) throws IOException {
		executeQueriesQuiet(dialect.getDeleteStatements(trigger));
	}

	protected void deleteTable(Table table) throws IOException {
		executeQueriesQuiet(dialect.getDeleteStatements(table));
	}

	public abstract boolean exists(Table obj, Connection conn);

	/**
	 * Returns the shared static list itself rather than a copy.
	 */
	public List<Class<?>> getKnownClasses() {
		loadKnown();
		return knownClasses;
	}

	/**
	 * Returns a copy of the keys, so the names come back upper-cased.
	 */
	public List<String> getKnownClassNames() {
		loadKnown();
		return new ArrayList<String>(knownClassSchemaByUpClassName.keySet());
	}

	/**
	 * Looks the class up by its upper-cased name. On a miss it builds a ClassSchemaInfo and
	 * registers every superclass below Object first. If no CLASS_SCHEMA_INFO row exists under the
	 * exact class name, it inserts one. It returns null only for a null class.
	 */
	public ClassSchemaInfo getKnownSchema(Class<?> forClass) {
		loadKnown();
		if (forClass == null)
			return null;
		if (knownClassSchemaByUpClassName == null) {
			log.debug("here");
			knownClassSchemaByUpClassName = new HashMap<String, ClassSchemaInfo>();
		}
		ClassSchemaInfo known = knownClassSchemaByUpClassName.get(forClass.getName().toUpperCase());
		if (known == null) {
			known = new ClassSchemaInfo(forClass);
			Class<?> curr = forClass.getSuperclass();
			// Example for C extends B extends A: the loop calls getKnownSchema(B), which itself
			// registers A, and then calls getKnownSchema(A) again, which is now a cache hit if A's
			// registration succeeded.
			while (curr != null && !curr.equals(Object.class)) {
				getKnownSchema(curr);
				curr = curr.getSuperclass();
			}
			Connection conn = null;
			try {
				// ClassSchemaInfo is never written to its own table or cached, so each call for it
				// builds a fresh in-memory object.
				if (!forClass.equals(ClassSchemaInfo.class)) {
					String className = forClass.getName();
					String sql = "select * from class_schema_info where CLASS_NAME=?";
					conn = repo.createSQLConnection();
					PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.setString(1, className);
					ResultSet rs = stmt.executeQuery();
					boolean found = rs.next();
					rs.close();
					if (!found) {
						log.info("Adding: " + className);
						sql = "insert into class_schema_info (CLASS_NAME,VERSION) values (?," + known.version + ")";
						stmt = conn.prepareStatement(sql);
						stmt.setString(1, className);
						stmt.executeUpdate();
						// The insert is committed before the new row's id is read back by class
						// name and stored with setKey.
						conn.commit();
						sql = "select id from class_schema_info where CLASS_NAME=?";
						stmt = conn.prepareStatement(sql);
						stmt.setString(1, className);
						rs = stmt.executeQuery();
						if (rs.next()) {
							known.setKey(rs.getInt(1));
						}
						rs.close();
					}
					// When a row already existed, this commit just ends the read-only transaction.
					conn.commit();
					// Known from now on, as the classes loadKnown read are.
					knownClassSchemaByUpClassName.put(forClass.getName().toUpperCase(), known);
					knownClasses.add(forClass);
					log.debug("Added ClassSchemaInfo for: " + forClass.getName());
				}
			} catch (Throwable e) {
				// registration failures are ignored; the in-memory info is still returned
			} finally {
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
			}
		}
		return known;
	}

	/**
	 * Runs at most once per JVM through the static knownLoaded flag. It creates CLASS_SCHEMA_INFO
	 * through the repository's schema manager if needed, then reads every row and caches each one
	 * whose class can be loaded. It logs how each stored version relates to the code version.
	 */
	private void loadKnown() {
		if (knownLoaded)
			return;
		// Any value of the environment variable cleanSchema, even an empty one, turns cleaning on.
		boolean clean = System.getenv("cleanSchema") != null;
		SchemaManager mgr = repo.getSchemaManager();
		if (!mgr.exists(new Table("CLASS_SCHEMA_INFO"))) {
			log.info("Creating CLASS_SCHEMA_INFO");
			JSQLClassMapping csim = (JSQLClassMapping) JSQLMappings.getMappingQuiet(ClassSchemaInfo.class);
			mgr.apply(csim.getSchema());
		}
		log.info("CLASS_SCHEMA_INFO should exist");
		List<String> toDel = new ArrayList<String>();
		Map<String, Schema> schemaToDelByClassName = new HashMap<String, Schema>();
		try {
			Connection conn = repo.createSQLConnection();
			try {
				String sql = "select ID,CLASS_NAME,VERSION from CLASS_SCHEMA_INFO";
				if (log.isDebugEnabled()) {
					log.debug("Getting ClassSchemaInfo with: " + sql);
				}
				ResultSet rs = conn.prepareStatement(sql).executeQuery();
				while (rs.next()) {
					Long id = rs.getLong(1);
					String className = rs.getString(2);
					Long version = rs.getLong(3);
					// A stored -1 means "no version". For example, VERSION -1 becomes null, while
					// 3 stays 3.
					if (version == -1)
						version = null;
					try {
						Class<?> forClass = Class.forName(className);
						ClassSchemaInfo csi = new ClassSchemaInfo(new Integer(id.intValue()), version, className);
						// An entry already put in the cache, for example by getKnownSchema, wins
						// over the row read here.
						if (!knownClassSchemaByUpClassName.containsKey(forClass.getName().toUpperCase())) {
							knownClassSchemaByUpClassName.put(forClass.getName().toUpperCase(), csi);
							knownClasses.add(forClass);
						}
						ReflectionCache ref = ReflectionCache.getCache(forClass);
						// Examples: stored 2 with code 3 logs an increment; stored 3 with code 2
						// logs a decrease; equal versions log at debug level only. Only the
						// lost-versioning case queues the row for deletion, and only when cleaning
						// is on.
						if (version != null && ref.getVersion() == null) {
							log.info("Class has lost versioning.\n" + "  For class: " + className + "\n"
									+ "  Previous version: " + version);
							if (clean)
								toDel.add(className);
						} else if (ref.getVersion() == null && version == null) {
							log.warn("No versioning provided for: " + forClass.getName());
						} else if (ref.getVersion() > version) {
							log.info("Class version has incremented.\n" + "  For class: " + className + "\n"
									+ "  Previous version: " + version + "\n" + "  Code version: " + ref.getVersion());
						} else if (version > ref.getVersion()) {
							log.warn("Version has decreased!\n" + "  For class: " + className + "\n"
									+ "  Previous version: " + version + "\n" + "  Code version: " + ref.getVersion()
									+ "\n" + "  Action: schema rollback will be attempted.");
						} else {
							log.debug("No version change for: " + className);
						}
						// The mapping is fetched only for non-simple types, and the returned
						// mapping is not kept.
						if (!TableColumn.isSimpleType(forClass)) {
							JSQLMappings.getMappingQuiet(forClass);
						}
					} catch (ClassNotFoundException e) {
						log.info("Class is no longer found.\n" + "  For class: " + className
								+ (clean ? "\n  Action: Running with -DcleanSchema, schema will be cleaned."
										: "\n  Solution:  to clean schema, run with -DcleanSchema"));
					} catch (Throwable e) {
						log.warn("Error inspecting class version.\n" + "  For class: " + className, e);
					}
				}
			} finally {
				// The reading transaction is rolled back before closing, since it only read.
				conn.rollback();
				conn.close();
			}
			// The deletes cover only the rows queued in toDel and are committed once, after all of
			// them.
			if (clean) {
				log.info("Cleaning old version info");
				// The reading connection is closed by now, so the deletes take one of their own.
				conn = repo.createSQLConnection();
				for (String currClassName : toDel) {
					log.debug("Removing version info for: " + currClassName);
					PreparedStatement stmt = conn.prepareStatement("delete from class_schema_info where CLASS_NAME=?");
					stmt.setString(1, currClassName);
					stmt.executeUpdate();
					log.info("Removed version info for: " + currClassName);
				}
				for (String currClassName : schemaToDelByClassName.keySet()) {
					log.debug("Removing schema for: " + currClassName);
					log.info("Removed schema for: " + currClassName);
				}
				conn.commit();
				conn.close();
			}
		} catch (SQLException e) {
			// Because of this throw, knownLoaded stays false and the next call starts over.
			throw new RuntimeException("Unexpected error loading ClassSchemaInfo", e);
		}
		if (log.isDebugEnabled()) {
			String known = "Known class schema:";
			for (String curr : knownClassSchemaByUpClassName.keySet()) {
				ClassSchemaInfo csi = knownClassSchemaByUpClassName.get(curr);
				known += "\n  " + csi.className + ":" + csi.version;
			}
			log.debug(known);
		}
		knownLoaded = true;
	}

	/**
	 * Walks from forClass up through each superclass that extends PersistentObjectImpl. It returns
	 * true at the first level where code and stored versions differ, and a stored null or 0 counts
	 * as unversioned. Examples: stored 2 with code 2 moves up a level, stored 2 with code 3
	 * returns true, and stored 0 with no code version moves up.
	 */
	public boolean hasChanged(Class<?> forClass) {
		loadKnown();
		ClassSchemaInfo ks = this.getKnownSchema(forClass);
		if (ks == null)
			return true;
		Class<?> curr = forClass;
		while (curr != null && ReflectionCache.getCache(curr).eventuallyExtends(PersistentObjectImpl.class)) {
			ClassSchemaInfo known = getKnownSchema(curr);
			Long ver = ReflectionCache.getCache(curr).getVersion();
			if (ver == null && (known.version == null || known.version == 0)) {
				// unversioned both in code and in the stored info
			} else if (ver == null && known.version != 0) {
				log.info("Lost class version: " + curr.getName() + "\n was: " + known.version + "\n now no version");
				return true;
			} else if (ver != null && (known.version == null || known.version == 0)) {
				log.info("Gained class version: " + curr.getName());
				return true;
			} else if (!ver.equals(known.version)) {
				log.info("Version has changed for: " + curr.getName() + "\n" + "  was: " + known.version + "\n"
						+ "  is: " + ver);
				return true;
			}
			curr = curr.getSuperclass();
		}
		return false;
	}

}
