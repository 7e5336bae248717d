/*
 * Builds one option specification per test instance, with a required value option, an option with
 * a default, a flag and an optional option. It then parses sample command lines into contexts and
 * checks the values, the defaults, which options were provided, and the errors raised for bad
 * input.
 */
package ca.pelvirex.java.spec.argument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The option rules that the programs rest on.
 */
public class ArgumentSpecificationTest {

	private final ArgumentSpecification spec = new ArgumentSpecification("test");
	private final Argument db = spec.specArg(new String[] { "-d", "--db" }, "required");
	private final Argument user = spec.specArg(new String[] { "-u", "--user" }, "with default");
	private final Argument flag = spec.specArg("--clear-data", "flag");
	private final Argument pass = spec.specArg("--pass", "optional");

	{
		// user reads as sysdba when absent, the flag takes no value so "-d" can follow it, and
		// pass may be left out and then reads null.
		user.setInstanceValue("sysdba");
		flag.setIsUnary();
		pass.setIsOptional();
	}

	@Test
	public void valuesDefaultsAndFlags() {
		ArgumentContext ctx = spec.createArgumentContext(new String[] { "--clear-data", "-d", "x.fdb" });
		assertEquals("x.fdb", db.getStringValue(ctx));
		assertEquals("sysdba", user.getValueAsString(ctx));
		assertFalse(user.isProvided(ctx));
		assertTrue(flag.isProvided(ctx));
		assertNull(pass.getStringValue(ctx));
		assertEquals("me", user.getStringValue(spec.createArgumentContext(new String[] { "-d", "x", "--user", "me" })));
	}

	@Test
	public void badCommandLines() {
		// The empty line lacks the required -d, --bogus is unknown, and a lone -d has no value;
		// each of them must throw.
		for (String[] args : new String[][] { {}, { "-d", "x", "--bogus" }, { "-d" } }) {
			try {
				spec.createArgumentContext(args);
				fail("accepted: " + String.join(" ", args));
			} catch (IllegalArgumentException expected) {
				// Every error message is expected to name the options, which is checked here
				// through --clear-data.
				assertTrue(expected.getMessage().contains("--clear-data"));
			}
		}
	}
}
