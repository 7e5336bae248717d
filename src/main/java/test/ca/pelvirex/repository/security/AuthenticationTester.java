/*
 * Command-line application that reads a user and password from the -u and -p arguments, both
 * preset to admin. It calls Security.authenticate with them and logs either the user or the
 * failure.
 */
package test.ca.pelvirex.repository.security;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;

public class AuthenticationTester extends Application {
	
	private Argument userArg, passwdArg;
	
	static {
		// Registers this class as the application's main class when the class is loaded.
		mainClass = AuthenticationTester.class;
	}

	public AuthenticationTester() {
		super("Tests the authentication mechanism.");
	}

	protected void specifyArguments(ArgumentSpecification spec) {
		userArg = spec.specArg("-u", "User to test");
		userArg.setInstanceValue("admin");
		
		passwdArg = spec.specArg("-p", "Password for authentication.");
		passwdArg.setInstanceValue("admin");
	}

	protected void run(ArgumentContext ctx) throws Throwable {
		log.info("Authenticating...");
		
		try{
			User user = Security.authenticate(userArg.getValueAsString(ctx), passwdArg.getValueAsString(ctx));
			log.info("Authenticated user: " + user);
		} catch (Exception e) {
			log.warn("Authentication Failed!", e);
		}
		
	}

}
