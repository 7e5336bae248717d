package test.ca.pelvirex.repository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program of the project in its own JVM, in a folder, as the README starts it.
 */
public class ProgramRunner {

	public final File dir;
	/** Typed on the program's standard input, which then ends. */
	public String input = "";
	/** Options for the program's JVM, such as -Dname=value. */
	public List<String> jvmOptions = new ArrayList<String>();
	/** Where standard error goes; unset, it is part of output. */
	public ProcessBuilder.Redirect errors;
	public String output;
	public int exit;

	public ProgramRunner(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public ProgramRunner run(String mainClass, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(jvmOptions);
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		return runCommand(cmd.toArray(new String[0]));
	}

	/** Runs any command the same way. */
	public ProgramRunner runCommand(String... cmd) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(errors == null);
		if (errors != null)
			builder.redirectError(errors);
		Process p = builder.start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exit = p.waitFor();
		return this;
	}
}
