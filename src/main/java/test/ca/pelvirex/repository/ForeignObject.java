/*
 * Named object held in SampleObject's foreign list, with a text dump that can be indented for
 * nested output.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.util.TextUtil;

public class ForeignObject {
	
	@StringLength(128)
	public String name;

	/**
	 * Back-reference to the owner, filled through the join of SampleObject's field named foreign;
	 * XMLIgnore leaves it out of XML output.
	 */
	@JoinedFrom("foreign")
	@XMLIgnore
	private SampleObject owner;
	
	protected ForeignObject() {}
	public ForeignObject(final String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * The indent string prefixes the line from Object.toString, and the name line gets one extra
	 * space after the same indent.
	 */
	public String toString(final int indent) {
		final String in = TextUtil.repeat(" ", indent);
		final StringBuilder builder = new StringBuilder(String.valueOf(in))
			.append(super.toString())
			.append("\n")
			.append(in).append(" name: ").append(name);
		return builder.toString();
	}
	
	@Override
	public String toString() {
		// Same as toString(0): no prefix on the first line, one space before name.
		return toString(0);
	}
}
