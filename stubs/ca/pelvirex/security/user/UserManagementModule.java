/*
 * Stand-in for the sign-in service's user management module; the repository only tests for it.
 */
package ca.pelvirex.security.user;

public class UserManagementModule {
}
