/*
 * Immutable Work carrying an author, a title and a page count, all set once in the constructor.
 * The field annotations cap the author at 128 and the title at 256 characters, and mark the page
 * count to be written as an XML attribute rather than a child node.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;

public class Book implements Work {
	private static final long serialVersionUID = 1L;

	@StringLength(128)
	private final String author;
	@StringLength(256)
	private final String title;
	@XMLNodeType("attribute")
	private final int numPages;
	
	public Book(final String author, final String title, final int numPages) {
		this.author = author;
		this.title = title;
		this.numPages = numPages;
	}

	/**
	 * @return the numPages
	 */
	public int getNumPages() {
		return numPages;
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
