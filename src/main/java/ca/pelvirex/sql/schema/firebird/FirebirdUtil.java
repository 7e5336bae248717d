/*
 * Command-line tool that connects to a Firebird database file when --clear-data is given, deletes
 * every row from each table it lists and prints each table name; without that flag run does
 * nothing. specifyArguments registers the database file, user and password arguments with default
 * values before run reads them from the context.
 */
package ca.pelvirex.sql.schema.firebird;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.repository.jdbc.firebird.FirebirdManager;

import java.io.File;
import java.util.List;

public class FirebirdUtil extends Application {

	private Argument clearDataArg;
	private FileArgument dbArg;
	private Argument userArg;
	private Argument passArg;

	static {
		mainClass = FirebirdUtil.class;
	}

	public FirebirdUtil() {
		super("Firebird utilities");
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		dbArg = (FileArgument) spec.specArg("--db", "Database file", File.class);
		dbArg.setInstanceValue("database/basic.gdb");
		userArg = spec.specArg("--user", "User to connect to db as");
		userArg.setInstanceValue("sysdba");
		passArg = spec.specArg("--pass", "Password to connect to db with");
		passArg.setInstanceValue("masterkey");
		clearDataArg = spec.specArg("--clear-data", "Clear the data from all tables.");
		clearDataArg.setIsUnary();
	}

	protected void run(ArgumentContext ctx) throws Throwable {
		if (clearDataArg.isProvided(ctx)) {
			FirebirdManager mgr = new FirebirdManager(null, dbArg.getFileValue(ctx).getAbsolutePath(), userArg.getValueAsString(ctx), passArg.getValueAsString(ctx));
			List<String> tables = mgr.getTableNames();
			for (String t : tables) {
				// Table names are double-quoted so SQL matches them exactly, including mixed case.
				mgr.executeQuery("delete from \"" + t + "\"");
				System.out.println("Deleted data from: " + t);
			}
		}
	}
}
