package ca.pelvirex.java.spec.argument;

import java.util.HashMap;
import java.util.Map;

/**
 * The options given on one command line, by their argument.
 */
public class ArgumentContext {

	final Map<Argument, String> given = new HashMap<Argument, String>();
}
