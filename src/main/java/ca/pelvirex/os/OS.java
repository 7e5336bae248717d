/*
 * Reports whether the JVM runs on Linux, going by the os.name property.
 */
package ca.pelvirex.os;

public class OS {

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}
}
