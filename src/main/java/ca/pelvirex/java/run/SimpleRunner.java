package ca.pelvirex.java.run;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Runs an external command and waits for it. Its output goes to the console unless it is
 * captured; verbose logs the command and what it printed.
 */
public class SimpleRunner {

	private static final Logger log = Logger.getLogger(SimpleRunner.class);

	private final String[] cmd;
	private boolean capture = false;
	private boolean verbose = false;
	private String captured;

	public SimpleRunner(String[] cmd) {
		this.cmd = cmd;
	}

	public void captureOutput() {
		capture = true;
	}

	public void setVerbose() {
		verbose = true;
	}

	/** Runs the command to its end and returns its exit code. */
	public int exec() throws IOException, InterruptedException {
		if (verbose) {
			log.info("Running: " + Arrays.toString(cmd));
		}
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (!capture && !verbose) {
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		}
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		in.transferTo(out);
		int exit = p.waitFor();
		if (capture) {
			captured = out.toString();
		}
		if (verbose) {
			log.info("Exited with " + exit + ": " + out);
		}
		return exit;
	}

	/** What the command printed, standard error included. */
	public String getCapturedOutput() {
		return captured;
	}
}
