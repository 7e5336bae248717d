/*
 * Command-line tool that dumps a Firebird database as SQL text. main turns the arguments into
 * fields on a new instance, then run writes a header followed by the optional create statements,
 * the loaded schema and the table data, in that order. The schema comes from FirebirdManager's
 * load. Row data is read through a separate JDBC connection that is handed to the dialect. Output
 * goes to stdout unless an output file was given.
 */
package ca.pelvirex.sql;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.ClassArgument;
import ca.pelvirex.java.spec.argument.FileArgument;
import ca.pelvirex.repository.jdbc.firebird.FirebirdManager;
import ca.pelvirex.sql.schema.Database;
import ca.pelvirex.sql.schema.Schema;
import ca.pelvirex.sql.schema.SchemaManager;
import ca.pelvirex.sql.schema.SchemaManagerImpl;
import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.firebird.ISQL;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.apache.log4j.Logger;

public class DBDump {
	private static final Logger log = Logger.getLogger(DBDump.class);
	private PrintStream out = System.out;
	private Schema schema; //complete schema
	private boolean includeData = false;
	private File isqlLocation;
	private File outFile;
	private Class schemaClass;
	private String db;
	private String host;
	private String user;
	private String pass;
	private boolean dumpCreate;
	private boolean dumpSchema;
	
	protected void run() throws Throwable{
		// Without -o the dump goes to System.out. A file is wrapped in a buffer, so nothing
		// reaches it until the flush at the end of run, which also closes it, on any path.
		if(outFile != null){
			log.info("Dumping results to: "+outFile.getAbsolutePath());
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(outFile)));
		}
		try {
			// Needs schemaClass to be set; main always sets it, and it defaults to Schema itself.
			schema = (Schema)ReflectionCache.getCache(schemaClass).construct();
			
			SchemaManager loader = new FirebirdManager(null, db, host, user, pass);
			Schema loadedSchema = loader.load();
			out.println("/* dumped with "+this.getClass().getName()+".  http://dbtools.example */");
			out.println("/* "+new Date()+" */");
			if(dumpCreate){
				log.info("Dumping create...");
				// Database only carries the name here, so the dialect can produce the statements
				// that create the database itself.
				SchemaManagerImpl.printStatements(loader.getDialect().getCreateStatements(new Database(db)), out);
			}
			if(dumpSchema){
				out.println();
				out.println("/* schema */");
				loader.write(loadedSchema, out);
			}
			if(includeData){
				out.println();
				out.println("/* data */");
				// Each table's rows as inserts, read over JDBC from the same database.
				Connection conn = DriverManager.getConnection("jdbc:firebirdsql:" + host + "/3050:" + db, user, pass);
				try {
					for (Table table : loadedSchema.getTables()) {
						loader.getDialect().writeTableData(loadedSchema, table, out, conn);
					}
				} finally {
					conn.close();
				}
			}
			log.info("Done.");
		} finally {
			out.flush();
			// System.out is only flushed, never closed, so standard output stays usable after the
			// dump.
			if(outFile != null){
				out.close();
			}
		}
	}
	
	/**
	 * Every option is registered before the arguments are parsed; defaults apply when an option is
	 * absent.
	 */
	public static void main(String[] args)throws Throwable {
		ArgumentSpecification spec = new ArgumentSpecification("dump a database");
		Argument dbArg = spec.specArg(new String[]{"-d","--db"}, "Database name");
		Argument hostArg = spec.specArg(new String[]{"-h","--host"}, "DB host");
		// Host, user and password have default values that are used when their options are not
		// given.
		hostArg.setInstanceValue("localhost");
		Argument userArg = spec.specArg(new String[]{"-u","--user"}, "DB username");
		userArg.setInstanceValue("sysdba");
		Argument passArg = spec.specArg(new String[]{"-p","--password"}, "DB password");
		passArg.setInstanceValue("masterkey");
		Argument createArg = spec.specArg(new String[]{"-c","--show-create"}, "Include create commands.");
		// Unary options are flags without a value; only their presence is tested, through
		// isProvided.
		createArg.setIsUnary();
		Argument noDataArg = spec.specArg(new String[]{"-nd","--no-data"}, "Don't dump data.");
		noDataArg.setIsUnary();
		Argument noSchemaArg = spec.specArg(new String[]{"-ns","--no-schema"}, "Don't dump schema (create statements).");
		noSchemaArg.setIsUnary();
		ClassArgument schemaClassArg = (ClassArgument)spec.specArg(new String[]{"--schema-class"}, "Type of schema", Class.class);
		schemaClassArg.setInstanceValue(Schema.class.getName());
		
		FileArgument isqlArg = (FileArgument)spec.specArg(new String[]{"--isql"},"ISQL location",File.class);
		// The ISQL path must exist, and its default comes from ISQL.getISQL().
		isqlArg.setMustExist();
		isqlArg.setInstanceValue(ISQL.getISQL().getAbsolutePath());
		
		FileArgument outArg = (FileArgument)spec.specArg(new String[]{"-o", "--outfile"},"Output to given file.",File.class);
		outArg.setIsOptional();
		
		spec.addHelpArg();
		
		ArgumentContext ctx = spec.createArgumentContext(args);
		
		
		DBDump dumper = new DBDump();
		// The two no- flags are inverted, so data and schema are dumped by default, while create
		// statements need -c.
		dumper.includeData = !noDataArg.isProvided(ctx);
		dumper.isqlLocation = isqlArg.getFileValue(ctx);
		// Without -o, outFile stays null and run writes to System.out.
		if(outArg.isProvided(ctx)){
			dumper.outFile = outArg.getFileValue(ctx);
		}
		dumper.schemaClass = schemaClassArg.getClassValue(ctx);
		dumper.db=dbArg.getValueAsString(ctx);
		dumper.host=hostArg.getValueAsString(ctx);
		dumper.user=userArg.getValueAsString(ctx);
		dumper.pass=passArg.getValueAsString(ctx);
		dumper.dumpCreate = createArg.isProvided(ctx);
		dumper.dumpSchema=!noSchemaArg.isProvided(ctx);
		dumper.run();
	}

}
