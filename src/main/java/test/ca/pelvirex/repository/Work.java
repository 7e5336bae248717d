/*
 * A contract for something that reports a title and an author as strings.
 */
package test.ca.pelvirex.repository;

public interface Work {
	
	public String getTitle();
	public String getAuthor();
}
