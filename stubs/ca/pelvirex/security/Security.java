/*
 * Stand-in for the sign-in service. It checks a name and password against the system property
 * securityUsers ("name:password;name:password") and does nothing else.
 */
package ca.pelvirex.security;

import ca.pelvirex.security.user.User;

public class Security {

	/** The user of that name when the pair is listed in securityUsers, else SecurityException. */
	public static User authenticate(String name, String password) {
		String users = System.getProperty("securityUsers", "");
		for (String pair : users.split(";")) {
			if (pair.equals(name + ":" + password)) {
				return new User(name);
			}
		}
		throw new SecurityException("Unknown user or wrong password: " + name);
	}
}
