/*
 * Builds readable text for a method's signature from its owner class, its name and its parameter
 * types.
 */
package ca.pelvirex.java.util;

public class ClassUtil {

	/** A readable signature, such as pkg.Owner.name(java.lang.String, int). */
	public static String createMethodSignature(Class<?> owner, String name, Class<?>[] params) {
		StringBuilder result = new StringBuilder(owner.getName()).append('.').append(name).append('(');
		// A null params array gives empty parentheses, and a null entry is written as the word
		// null.
		for (int i = 0; params != null && i < params.length; i++) {
			result.append(i > 0 ? ", " : "").append(params[i] == null ? "null" : params[i].getName());
		}
		return result.append(')').toString();
	}
}
