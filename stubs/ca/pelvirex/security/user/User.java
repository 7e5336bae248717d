/*
 * Stand-in for the sign-in service's user: a name.
 */
package ca.pelvirex.security.user;

public class User {

	private final String name;

	public User(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
