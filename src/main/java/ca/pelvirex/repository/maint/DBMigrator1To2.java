/*
 * Command-line tool that upgrades a repository database whose schema version is below 2. It
 * connects with auto-commit off and loads the mapped classes named in class_schema_info. It then
 * queues DBOperation objects: renames of truncated tables, join-table column drops and renames,
 * join extraction for menu, topic and comment tables, and rewrites of stored org.pelvirex class
 * names. The plan and collected SQL are printed, and without --apply the tool exits. With --apply
 * it waits for enter, applies each operation with its own commit or rollback, then records version
 * 2.
 */
package ca.pelvirex.repository.maint;

import ca.pelvirex.java.db.DBUtil;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.repository.jdbc.ClassSchemaInfo;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBMigrator1To2 extends Application {
	private Argument dbURLArg;
	private Argument dbUserArg;
	private Argument dbPassArg;

	/**
	 * Static so that the static helpers hasColumn and tableExists, which queued operations also
	 * call at apply time, can reach the connection opened in run.
	 */
	static Connection conn;
	/**
	 * Operations are applied in insertion order, so the order of the queueing calls in doRun is
	 * the order of execution.
	 */
	List<DBOperation> ops = new ArrayList<DBOperation>();

	private Argument applyArg;

	static {
		mainClass = DBMigrator1To2.class;
	}

	public DBMigrator1To2() {
		super("Migrates schema and data from <=v1 repositories to v2 repository");
		// Set in the constructor, so the flag is already in place before run loads any class
		// mappings.
		JSQLFieldMapping.NO_CREATE_JOIN_TABLE = true;
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		// The URL defaults to a Derby database. User and password are optional and default to
		// null. --apply is a flag whose presence alone is checked.
		dbURLArg = spec.specArg("--db-url","The url to the database to update","jdbc:derby:database/derbydb");
		dbUserArg = spec.specArg("--db-user","The user for to the database to update",(String)null);
		dbUserArg.setIsOptional();
		dbPassArg = spec.specArg("--db-pass","The pass of user for to the database to update",(String)null);
		dbPassArg.setIsOptional();
		applyArg = spec.specArg("--apply","Specify this argument to actually do the processing.  If this argument is not specified, the processing is shown, but no changes are made to data."); 
		applyArg.setIsSingleton();
		applyArg.setIsOptional();
	}

	protected void run(ArgumentContext ctx) throws Throwable {
		String url = dbURLArg.getStringValue(ctx);
		String user = dbUserArg.getStringValue(ctx);
		String pass = dbPassArg.getStringValue(ctx);

		conn = DBUtil.connect(url, user, pass);
		log.debug("Creating connection to "+user+"@"+url);

		// With auto-commit off, each operation's work is committed or rolled back explicitly in
		// doRun.
		conn.setAutoCommit(false);
		// Every normal path through doRun ends in System.exit, so its commits happen inside doRun.
		// This block matters when something is thrown: uncommitted work is rolled back and the
		// process exits with -1.
		try {
			doRun(ctx);
			conn.commit();
		} catch (Throwable t) {
			conn.rollback();
			t.printStackTrace();
			System.err.println("You should restore from backup!");
			System.exit(-1);
		}
	}

	private void doRun(ArgumentContext ctx) throws Throwable {
		System.out.println("\nRepository V1 to V2 Schema Migrator.\n"+
				"If you run into any issues, please contact me, Sam <sam@migrator.example>\n");

		// A version of 2 or more ends the run with exit code 2 before anything is queued.
		int version = ClassSchemaInfo.getSchemaVersion(conn);
		if(version >= 2){
			System.out.println("Schema already is version: "+version+".  No need to migrate.");
			System.exit(2);
		}
		System.out.println("Updating from version: " + version);

		List<Class<?>> classes = loadClasses();

		// Table renames are queued before the join-table work and the data migrations, so they are
		// applied first.
		renameTables(classes);

		processJoins(classes);

		if(tableExists("MENU_ITEM")){
			migrateMenu();
		}

		if(tableExists("FORUM") && tableExists("TOPIC")){
			migrateTopics();
		}

		if(tableExists("COMMENT")){
			migrateComments();
		}

		if(tableExists("FCOMMENT")){
			migrateFComments();
		}

		// Queued last, so DBOperation.newTableNames already holds every rename queued above when
		// class-name updates pick their target table.
		updateClasses();
		if (!ops.isEmpty()) {
			System.out.println("\nThe following operations are to be performed:");
			for (DBOperation op : ops) {
				System.out.println(op.name);
			}
			System.out.println("\nUsing the following SQL:");
			for(String sql: DBOperation.collectedSQLs){
				System.out.println(sql);
			}
			// Without --apply, only the plan and SQL are shown, and the process exits with code 3
			// before any change.
			if(!applyArg.isProvided(ctx)){
				System.out.println("\nSpecify --apply to actually do it.");
				System.exit(3);
			}
			System.out.print("\nChanges are ready to be made\n"+
					"A backup of the database should have been done.\n"+
					"If you have not backed up the database, hit ctrl-c\n"+
					"and perform a backup the database\n"+
					"ie: cp -r database/derbydb database/derbydb.bak\n\n"+
					"If you are ready to go, hit enter to apply the changes...");
			System.out.flush();
			// Blocks until a byte arrives on standard input, which gives the operator a chance to
			// abort first.
			System.in.read();

			System.out.println("Applying changes...");
			List<Exception> errors = new ArrayList<>();
			// Each operation commits on its own, and a failure rolls back only that operation
			// before the loop moves on. The version is set to 2 and the exit code is 0 even if
			// some operations failed.
			for (DBOperation op : ops) {
				System.out.println("Applying: " + op.name + "...");
				try {
					op.doIt(conn);
					System.out.println("Applied: " + op.name + ".");
					conn.commit();
				} catch (Exception e) {
					System.err.println("FAILED!");
					e.printStackTrace();
					errors.add(e);
					conn.rollback();
				}
			}
			ClassSchemaInfo.setSchemaVersion(2, conn);
			conn.commit();
			if (!errors.isEmpty()) {
				System.err.println("Applied changes but some errors occured:");
				for (Exception e : errors) {
					System.err.println("\t" + e.getMessage());
				}
				System.err.println("See log for details.");
			} else {
				System.out.println("Successfully applied changes!");
			}
			Thread.sleep(500);
			System.out.println("Database should now work with v2 repository code.");
			System.out.println("Please let me know if there are any issues (sam@migrator.example)");
			System.out.println("Thanks for hanging in there...");
			System.out.println("If you find this stuff useful, please consider a donation or request a donation be considered.\n"+
					"Donations will help to support further development.");
			System.exit(0);
		} else {
			System.out.println("Noting to do!");
			System.exit(0);
		}

	}


	/**
	 * Join extraction and the reassignment of author_id -1 to 1 run in one operation, so they
	 * commit or roll back together.
	 */
	private void migrateTopics() throws SQLException {
		addOp(new DBOperation(this, "Extract TOPIC.FORUMI_ID to FORUM_TOPICS join table") {
			public void doIt(Connection conn) throws Throwable {
				extractJoin("TOPIC", "FORUM_ID", "FORUM_TOPICS", "FORUM", "ca.pelvirex.forum.ForumImpl", "TOPIC", "ca.pelvirex.forum.TopicImpl");
			
				// reassign topics with author_id -1 to author 1
				String sql = "update topic set author_id=1 where author_id=-1";
				PreparedStatement stmt = conn.prepareStatement(sql);
				try{
					stmt.executeUpdate();
				}finally{
					stmt.close();
				}
			}
		});
		
		
	}

	/**
	 * For every table, each VARCHAR column whose name contains CLASS is scanned for distinct
	 * values. Each value that renameClassName changes queues one replace operation. For example,
	 * org.pelvirex.forum.TopicImpl yields an update that sets the column to
	 * ca.pelvirex.forum.TopicImpl wherever it holds the old value.
	 */
	private void updateClasses() throws SQLException{
		List<String> tns = SQLUtil.getTableNames(conn);
		for(Iterator<String> i = tns.iterator();i.hasNext();){
			final String currTableName = i.next();
			// The values are read from the table as it is now, and updated under the name an
			// earlier queued operation renames it to.
			final String tableName = DBOperation.newTableNames.getOrDefault(currTableName, currTableName);
			ResultSet columns = conn.getMetaData().getColumns(null, null, currTableName, null);
			try {
				while(columns.next()){
					final String colName = columns.getString("COLUMN_NAME");
					final String typeName = columns.getString("TYPE_NAME");						
					// Only VARCHAR columns whose name contains "CLASS" (case-sensitive) are
					// scanned for org.pelvirex names.
					if(colName.contains("CLASS") && typeName.equals("VARCHAR")){
						// Reads from the current table name, because the queued renames have not
						// been applied yet.
						PreparedStatement valuesStmt = conn.prepareStatement(
								"select distinct "+colName+" from "+currTableName);
						ResultSet values = valuesStmt.executeQuery();
						try {
							while(values.next()){
								final String cn = values.getString(colName);
								if(cn != null){
									final String cn2 = renameClassName(cn);							
									if(!cn.equals(cn2)){
										addOp(new DBOperation(this, 
												"Replace values in: "+currTableName+"."+colName+
												" which are "+cn+" with "+cn2){
											public void init(){
												addSQL("update "+tableName+" set "+colName+"="+
														"'"+cn2+"' where "+
														colName+"='"+cn+"'");
											}
											public void doIt(Connection conn) throws Throwable{
												// The column is checked again at apply time because
												// earlier operations can remove or rename columns.
												// If it is absent, the update is skipped with a warning.
												if(DBMigrator1To2.hasColumn(tableName, colName)){
													executeUpdate();
												} else {
													warn("Skipping missing column: "+tableName+"."+colName);
												}
											}
										});
									}
								}
							}
						} finally {
							values.close();
							valuesStmt.close();
						}
					}		
				}
			} finally{
				columns.close();
			}
		}
	}

	private void migrateMenu() throws SQLException {
		addOp(new DBOperation(this, "Migrating MENU_ITEM.PARENT_ID into MENU_ITEM_CHILDREN") {
			public void doIt(Connection conn) throws Throwable {
				extractJoin("menu_item", "parent_id", "menu_item_children", "menu_item", "ca.pelvirex.web.menu.MenuItemImpl", "menu_item", "ca.pelvirex.web.menu.MenuItemImpl");
			}
		});
	}

	private void migrateComments() throws SQLException {
		addOp(new DBOperation(this, "Migrating COMMENT.PARENT_ID into COMMENT_COMMENTS") {
			public void doIt(Connection conn) throws Throwable {
				extractJoin("COMMENT", "PARENT_ID", "COMMENT_COMMENTS", "COMMENT", "ca.pelvirex.meta.comment.CommentImpl", "COMMENT", "ca.pelvirex.meta.comment.CommentImpl");
			}
		});
	}
	private void migrateFComments() throws SQLException {
		addOp(new DBOperation(this, "Migrating FCOMMENT.PARENT_ID into FCOMMENT_COMMENTS") {
			public void doIt(Connection conn) throws Throwable {
				extractJoin("FCOMMENT", "PARENT_ID", "FCOMMENT_COMMENTS", "FCOMMENT", "ca.pelvirex.forum.CommentImpl", "FCOMMENT", "ca.pelvirex.forum.CommentImpl");
			}
		});
	}

	/**
	 * Only fields that are both collections and complex are handled. For each one, column drops,
	 * column renames and the join-table rename are queued in that order, so the column work
	 * targets the old join-table name before that table is renamed.
	 */
	private void processJoins(List<Class<?>> classes) throws SQLException {
		for(Iterator<Class<?>> i = classes.iterator();i.hasNext();){
			Class<?> curr = i.next();
			JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet(curr);
			for(JSQLFieldMapping fm: cm.getJSQLFieldMappings()){
				if(!fm.isCollection() || !fm.isComplex()){
					continue; // not a complex collection
				}
				System.out.println("Processing: "+fm.getFullName());

				removeFieldColumns(fm);
				renameColumns(fm);
				renameJoinTable(fm);
			}
		}

	}

	/**
	 * With owner table ASSET and element table USER, ASSET_ID becomes FROM_ASSET_ID and USER_ID
	 * becomes TO_USER_ID. Both renames are queued only if the old join table exists.
	 */
	private void renameColumns(JSQLFieldMapping fm) throws SQLException {
		final String oldJTN = getOldJoinTableName(fm);
		final String oldfromCol = fm.getJSQLOwner().table.name + "_ID";
		final String  newFromCol = "FROM_"+oldfromCol;
		if(tableExists(oldJTN)){
			addOp(new DBOperation(this, "Renaming join column: "+oldJTN+"."+oldfromCol+" to "+newFromCol) {
				public void init(){
					initRenameColumn(oldJTN, oldfromCol, newFromCol);
				}
			});
			final String oldToCol = SQLUtil.getTableName(fm.getTypeAsClass()) + "_ID";
			final String newToCol = "TO_"+oldToCol;	
			addOp(new DBOperation(this, "Renaming join column: "+oldJTN+"."+oldToCol+" to "+newToCol) {
				public void init(){
					initRenameColumn(oldJTN, oldToCol, newToCol);	
				}
			});	
		}
	}

	/**
	 * The old name comes from SQLUtil's owner-and-element rule, while the new name comes from the
	 * field mapping itself.
	 */
	private String getOldJoinTableName(JSQLFieldMapping fm) {
		return SQLUtil.getJoinTableName(fm.getJSQLOwner().getForClass(), fm.getTypeAsClass());
	}

	/**
	 * Queues a drop of the owner's _FIELD column and of the element's _FIELD column in the old
	 * join table. Each column that is absent is only warned about.
	 */
	private void removeFieldColumns(JSQLFieldMapping fm) throws SQLException {
		String oldJTN = getOldJoinTableName(fm);
		String fromDelCol = fm.getJSQLOwner().getTableName()+"_FIELD";
		if(tableExists(oldJTN)){
			if(hasColumn(oldJTN,fromDelCol)){
				addOp(new DBOperation(this, "Removing unused column: "+oldJTN+"."+fromDelCol) {
					public void init(){
						initRemoveColumn(oldJTN, fromDelCol);
					}
				});
			} else {
				warn("Skipping missing field column: "+oldJTN+"."+fromDelCol);
			}
		}
		String fn = SQLUtil.getTableName(fm.getTypeAsClass());
		String toDelCol = fn+"_FIELD";
		if(tableExists(oldJTN)){
			if(hasColumn(oldJTN,toDelCol)){
				addOp(new DBOperation(this, "Removing unused column: "+oldJTN+"."+toDelCol){
					public void init(){
						initRemoveColumn(oldJTN, toDelCol);
					}
				});
			} else {
				warn("Skipping missing field column: "+oldJTN+"."+toDelCol);				
			}
		}
	}

	/**
	 * DatabaseMetaData.getColumns treats its names as patterns, so the result is true when at
	 * least one matching column row comes back.
	 */
	static boolean hasColumn(String joinTableName, String fromDelCol) throws SQLException {
		ResultSet rs = conn.getMetaData().getColumns(null, null, joinTableName, fromDelCol);
		try{
			return rs.next();
		}finally{
			rs.close();
		}
	}

	private void renameJoinTable(JSQLFieldMapping fm) throws SQLException {
		final String oldJTN = getOldJoinTableName(fm);
		final String newTN = fm.getJoinTableName();
		// An absent old join table means there is nothing to rename, as happens when the migration
		// runs again.
		if(!tableExists(oldJTN)){
			return; // already done
		}
		addOp(new DBOperation(this, "Rename join table from: "+oldJTN+" to: "+newTN) {
			public void init(){
				initRenameTable(oldJTN, newTN);
			}
		});
	}

	/**
	 * getTables matches names as patterns, where an underscore matches any single character, so
	 * "MENU_ITEM" can also match a similarly shaped name.
	 */
	static boolean tableExists(String tableName) throws SQLException {
		ResultSet results = conn.getMetaData().getTables(null, null, tableName, null);
		try {
			return results.next();
		} finally {
			results.close();
		}
	}

	/**
	 * Only mapped table names longer than 20 characters are considered, and their old name is the
	 * first 20 characters. For example, FORUM_TOPIC_SUBSCRIPTIONS was stored as
	 * FORUM_TOPIC_SUBSCRIP.
	 */
	private void renameTables(List<Class<?>> classes) throws SQLException {
		for (Iterator<Class<?>> i = classes.iterator();i.hasNext();) {
			Class<?> curr = i.next();
			JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet(curr);
			String tn = cm.table.name;
			if(tn.length() > 20){
				// old repositories truncated table names to 20 characters
				final String oldTN = tn.substring(0, 20);
				if(tn.equals(oldTN)){
					continue;
				}
				addOp(new DBOperation(this, "Rename table: "+oldTN+" to: "+tn) {
					public void init(){
						initRenameTable(oldTN, tn);
					}
				});
			}
		}
	}

	/**
	 * Skips any operation that equals one already queued, as judged by DBOperation's equals.
	 */
	private void addOp(DBOperation dbOperation) {
		if (ops.contains(dbOperation)) {
			return;
		}
		ops.add(dbOperation);
	}

	/**
	 * The returned list keeps the query's row order, which in turn sets the order of the
	 * operations queued by renameTables and processJoins.
	 */
	private List<Class<?>> loadClasses() throws SQLException {
		List<Class<?>> classes = new ArrayList<>();
		PreparedStatement cnStmt = conn
				.prepareStatement("select class_name from class_schema_info");
		ResultSet rs = cnStmt.executeQuery();
		try {
			while (rs.next()) {
				String cn = rs.getString(1);
				// Names are rewritten before loading so org.pelvirex entries resolve. Classes that
				// fail to load are only warned about, and their tables are skipped.
				cn = renameClassName(cn);
				try {
					Class<?> currClass = Class.forName(cn);
					classes.add(currClass);
				} catch (ClassNotFoundException e) {
					warn("Could not load class: " + cn);
				}
			}
		} finally {
			rs.close();
			cnStmt.close();
		}
		return classes;
	}

	/**
	 * Warnings go to standard error and do not stop the migration.
	 */
	static void warn(String msg) {
		System.err.println("WARN: " + msg);
	}

	/**
	 * For example, org.pelvirex.forum.TopicImpl becomes ca.pelvirex.forum.TopicImpl. replace rewrites
	 * every occurrence, not just the prefix.
	 */
	private String renameClassName(String cn) {
		if (cn.startsWith("org.pelvirex")) {
			cn = cn.replace("org.pelvirex", "ca.pelvirex");
		}
		return cn;
	}
}
