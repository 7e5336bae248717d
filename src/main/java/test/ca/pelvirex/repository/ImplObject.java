/*
 * InterfaceObject implementation keeping its value in a 128-character field named anotherValue, so
 * it and AnotherImplObject expose the same getter over differently named fields.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;

public class ImplObject implements InterfaceObject {
	private static final long serialVersionUID = 1L;

	@StringLength(128)
	private String anotherValue;
	
	protected ImplObject() {}
	
	public ImplObject(final String value) {
		this.anotherValue = value;
	}

	/* (non-Javadoc)
	 * @see test.ca.pelvirex.repository.InterfaceObject#getValue()
	 */

	@Override
	public String getValue() {
		return anotherValue;
	}
}
