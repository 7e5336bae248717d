/*
 * Runs four of the project's programs in child JVMs, in one runner folder per test, and checks
 * what they print. The documentation formatter test also checks the file the program rewrites.
 */
package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.java.util.IOUtil;

import java.io.File;

import org.junit.Test;

import test.ca.pelvirex.repository.security.AuthenticationTester;

/**
 * Jobs P14, P15, P18 and P19, each run as its README command runs it.
 */
public class OtherProgramsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own folder.
	 */
	private final ProgramRunner program = new ProgramRunner(new File("target/programs-" + System.nanoTime()));

	@Test
	public void serializingRepository() throws Exception {
		// the program's file path is fixed in its code
		File folder = new File("/usr/home/tester/repo/src/test");
		// The top folder is deleted afterwards only when mkdirs made this folder. A folder that
		// already existed keeps everything except test.db.
		boolean made = folder.mkdirs();
		try {
			program.run(SerializingRepositoryTester.class.getName());
			assertTrue(program.output, program.output.contains("All tests passed."));
		} finally {
			new File(folder, "test.db").delete();
			if (made) {
				IOUtil.deleteDir(new File("/usr/home/tester"));
			}
		}
	}

	@Test
	public void oqlForms() throws Exception {
		program.run(OQLSerializationTester.class.getName());
		assertTrue(program.output, program.output.contains("Query (native format): select oqlst.ID"));
		assertTrue(program.output, program.output.contains("SELECT c FROM " + OQLSerializationTester.class.getName() + " c ORDER BY numToes DESC, hairColour"));
	}

	@Test
	public void authentication() throws Exception {
		// Two name:password pairs separated by a semicolon; the authentication check compares each
		// pair with the given name and password.
		program.jvmOptions.add("-DsecurityUsers=admin:secret;ann:pw");
		program.run(AuthenticationTester.class.getName(), "-u", "ann", "-p", "pw");
		assertTrue(program.output, program.output.contains("Authenticated user: ann"));
		program.run(AuthenticationTester.class.getName(), "-u", "ann", "-p", "bad");
		assertTrue(program.output, program.output.contains("Authentication Failed!"));
	}

	@Test
	public void docNote() throws Exception {
		File html = new File(program.dir, "docs/SampleObject.java.html");
		html.getParentFile().mkdirs();
		// A minimal highlighted listing for the formatter to rewrite. The expected result differs
		// only by the note added after the opening brace's font tag.
		IOUtil.write("<pre><font color=\"#008080\">SampleObject</font> <font color=\"#FF0000\">{</font>\n}</pre>", html);
		program.run(SampleObjectDocFormatter.class.getName());
		assertEquals(program.output, 0, program.exit);
		assertTrue(program.output.startsWith("Rewrote: "));
		assertEquals("<pre><font color=\"#008080\">SampleObject</font> <font color=\"#FF0000\">{</font>test!<p/>\n}</pre>", IOUtil.readFromFile(html));
	}
}
