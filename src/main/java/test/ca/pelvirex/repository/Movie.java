/*
 * Immutable Work with author, title and running time set once in the constructor. Unlike Book, its
 * fields carry no length or XML annotations, and the getter for runTime is named getRuntime.
 */
package test.ca.pelvirex.repository;

public class Movie implements Work {
	private static final long serialVersionUID = 1L;
	private final String author;
	private final String title;
	private final int runTime;
	
	public Movie(final String author, final String title, final int runTime) {
		this.author = author;
		this.title = title;
		this.runTime = runTime;
	}

	/**
	 * @return the runtime
	 */
	public int getRuntime() {
		return runTime;
	}

	/* (non-Javadoc)
	 * @see test.ca.pelvirex.repository.Work#getAuthor()
	 */

	@Override
	public String getAuthor() {
		return author;
	}

	/* (non-Javadoc)
	 * @see test.ca.pelvirex.repository.Work#getTitle()
	 */

	@Override
	public String getTitle() {
		return title;
	}
}
