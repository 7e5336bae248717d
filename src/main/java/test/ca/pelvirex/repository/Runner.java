/*
 * Entry point that only prints a fixed message and does no repository work.
 */
package test.ca.pelvirex.repository;

public class Runner {

	public static void main(String[] args) {
		System.out.println("Ran");
	}

}
