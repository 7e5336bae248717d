/*
 * Runs SQL through the Firebird isql command-line program instead of through JDBC. Connection
 * details come from the constructors or from the configured JDBC URL. exec(String) writes the SQL
 * into a temporary command file, and exec(File) runs isql on it, sends output to a temporary
 * result file and returns that file's lines. execAndCommit appends a commit after each statement,
 * getISQL locates the executable, and create makes a local database file when none exists yet.
 */
package ca.pelvirex.sql.schema.firebird;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.os.OS;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.sql.DatabaseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ISQL implements DatabaseManager {

	private static Logger log = Logger.getLogger(ISQL.class);

	/**
	 * Configured isql path; getISQL writes the path it finds back into this entry.
	 */
	private static final FileConfigurationEntry CFG_ISQL = new FileConfigurationEntry("isql", "/opt/firebird/bin/isql", true, "Firebird ISQL command line application");

	private final String db;

	/**
	 * Stays "localhost" when the three-argument constructor is used.
	 */
	private String host = "localhost";

	private final String user;

	private final String pass;

	/**
	 * Exit code of the most recent exec(File), read through getLastExit.
	 */
	private int lastExit;

	public ISQL(String db, String host, String user, String pass) {
		this.db = db;
		this.host = host;
		this.user = user;
		this.pass = pass;
	}

	/**
	 * Reads the configured JDBC URL. For example, "jdbc:firebirdsql:localhost:/data/app.gdb" (or
	 * "jdbc:firebirdsql:localhost/3050:/data/app.gdb") gives host "localhost" and db
	 * "/data/app.gdb"; "jdbc:firebirdsql:dbhost/3050:/data/app.gdb" gives host "dbhost".
	 */
	public ISQL() {
		String url = JDBCRepository.CFG_URL.getStringValue();
		log.info("Creating isql from url: " + url);
		String[] parts = url.split(":");
		if (!parts[1].equals("firebirdsql")) {
			throw new RuntimeException("Not firebird.  " + parts[1] + "!=firebirdsql");
		}
		host = parts[2].split("/")[0];
		// Skips past the host part and the colon after it. For
		// "jdbc:firebirdsql:localhost/3050:/data/app.gdb", parts[2] starts at index 17 with length
		// 14, so db starts at 32.
		int pos = url.indexOf(parts[2]) + parts[2].length() + 1;
		db = url.substring(pos);
		log.info("Creating isql with db: " + db);
		user = JDBCRepository.CFG_USER.getStringValue();
		pass = JDBCRepository.CFG_PASSWORD.getStringValue();
	}

	public ISQL(String db, String user, String pass) {
		this.db = db;
		this.user = user;
		this.pass = pass;
	}
	
	/**
	 * For ["a", "b"] the script is "a\n;commit;\nb\n;commit;\n", so each statement is committed
	 * before the next runs and exec already sees a trailing semicolon.
	 */
	public List<String> execAndCommit(List<String> cmds) throws IOException {
		String full = "";
		for(String cmd : cmds){
			full = full + cmd + "\n;commit;\n";
		}
		return exec(full);
	}
	
	public List<String> execAndCommit(String cmd) throws IOException {
		// The command's own terminator may be missing, so the commit gets one before it, as in
		// the list form.
		cmd = cmd + "\n;commit;\n";
		return exec(cmd);
	}
	
	@Override
	public List<String> exec(String cmd) throws IOException {
		// Line endings become CRLF, and a semicolon is added when the trimmed script lacks one, so
		// the last statement is always terminated.
		cmd = cmd.replaceAll("\n", "\r\n");
		cmd = cmd.trim();
		if (!cmd.endsWith(";")) {
			cmd += ";";
		}
		log.info("ISQL< " + cmd);
		File cmdFile = File.createTempFile("isql", ".cmd");
		try {
			PrintWriter cmdOut = new PrintWriter(new FileWriter(cmdFile));
			cmdOut.println(cmd);
			cmdOut.flush();
			cmdOut.close();
			try {
				// The command file is deleted in the finally however the run ends; if the run is
				// interrupted, the method returns null instead of a list.
				return exec(cmdFile);
			} catch (InterruptedException e) {
			}
		} finally {
			cmdFile.delete();
		}
		return null;
	}

	@Override
	public List<String> exec(File cmdFile) throws IOException, InterruptedException {
		File resultFile = File.createTempFile("isql", ".result");
		try {
			List<String> result = new ArrayList<String>();
			// The port is fixed at 3050 in the connection string.
			// isql writes its output to the result file (-o); what it prints is its errors.
			String[] isqlCmd = { getISQL().getAbsolutePath(), host + "/3050:" + db, "-u", user, "-p", pass, "-i", cmdFile.getAbsolutePath(), "-o", resultFile.getAbsolutePath() };
			PrintStream resultStream = new PrintStream(resultFile);
			SimpleRunner runner = new SimpleRunner(isqlCmd);
			runner.captureOutput();
			// The exit code is only recorded here; failures show up through the captured error
			// text logged below.
			lastExit = runner.exec();
			log.info("ISQL exited with: " + lastExit);
			resultStream.flush();
			resultStream.close();
			String errs = runner.getCapturedOutput();
			if (errs != null && errs.trim().length() > 0) {
				// mask the password before logging the command line
				String[] loggedCmd = isqlCmd.clone();
				// Index 5 is the element right after "-p".
				loggedCmd[5] = "****";
				log.warn("Errors occured running: " + TextUtil.arrayToString(loggedCmd) + "\n" + errs);
			}
			// Lines come back in file order; the result file is removed in the outer finally after
			// reading.
			BufferedReader in = new BufferedReader(new FileReader(resultFile));
			try {
				String line = in.readLine();
				while (line != null) {
					log.info("ISQL> " + line);
					result.add(line);
					line = in.readLine();
				}
				return result;
			} finally {
				in.close();
			}
		} finally {
			resultFile.delete();
		}
	}

	/**
	 * Tries the configured path first, then fixed install locations in order, and keeps the first
	 * one that exists. It saves that path back to the configuration so later calls find it at
	 * once. If none exists, it warns and returns the last candidate, which does not exist.
	 */
	public static File getISQL() {
		File isql = CFG_ISQL.getFileValue();
		if (!isql.exists()) {
			isql = new File("c:\\Program Files\\firebird\\bin\\isql.exe");
		}
		if (!isql.exists()) {
			isql = new File("/usr/local/bin/isql");
		}
		if (!isql.exists()) {
			isql = new File("/opt/firebird/bin/isql");
		}
		if (!isql.exists()) {
			isql = new File("/usr/bin/isql-fb-2.0");
		}
		if (!isql.exists()) {
			isql = new File("/usr/bin/isql-fb");
		}
		if (!isql.exists()) {
			isql = new File("/usr/bin/isql");
		}
		if (!isql.exists()) {
			log.warn("ISQL not found!  Database creation and schema modification will fail.\nPlease ensure that firebird is installed in a standard location or set configuration entry: " + CFG_ISQL.getName());
		} else {
			CFG_ISQL.setValue(isql);
		}
		return isql;
	}

	public int getLastExit() {
		return lastExit;
	}

	@Override
	public void create() throws IOException, InterruptedException {
		// A null host counts as local; any other host must start with "localhost", ignoring case.
		if (host != null && !host.toUpperCase().startsWith("LOCALHOST")) {
			throw new IOException("Only local database creation is supported.  Db is " + host + ":" + db);
		}
		File dbFile = new File(db);
		if (dbFile.exists()) {
			return; // Db exists.
		}
		log.info("Creating database: " + dbFile.getAbsolutePath());
		log.info("Parent is null? " + (dbFile.getParentFile() == null));
		if (!dbFile.getParentFile().exists()) {
			dbFile.getParentFile().mkdirs();
		}
		// On Linux the parent directory is given to the firebird user and group, using sudo for
		// the chown, and made group-writable.
		if (OS.isLinux()) {
			new SimpleRunner(new String[] { "sudo", "chown", "firebird:firebird", dbFile.getParentFile().getAbsolutePath() }).exec();
			new SimpleRunner(new String[] { "chmod", "775", dbFile.getParentFile().getAbsolutePath() }).exec();
		}
		String cmd = "CREATE DATABASE '" + db + "'";
		if (!cmd.endsWith(";")) {
			cmd += ";";
		}
		log.info("ISQL< " + cmd);
		File cmdFile = File.createTempFile("isql", ".cmd");
		try {
			PrintWriter cmdOut = new PrintWriter(new FileWriter(cmdFile));
			cmdOut.println(cmd);
			cmdOut.flush();
			cmdOut.close();
			List<String> result = new ArrayList<String>();
			// No connection string is passed because the CREATE DATABASE statement names the file;
			// isql's console output is captured instead of a result file.
			String[] isqlCmd = { getISQL().getAbsolutePath(), "-u", user, "-p", pass, "-i", cmdFile.getAbsolutePath() };
			SimpleRunner runner = new SimpleRunner(isqlCmd);
			runner.captureOutput();
			runner.setVerbose();
			int exit = runner.exec();
			String[] split = runner.getCapturedOutput().split("\n");
			for (int i = 0; i < split.length; i++) {
				result.add(split[i]);
			}
			// isql exits non-zero when the database could not be created; what it printed says why.
			if (exit != 0) {
				throw new IOException("Error creating database: " + db + "\n" + runner.getCapturedOutput());
			}
		} finally {
			cmdFile.delete();
		}
	}
}
