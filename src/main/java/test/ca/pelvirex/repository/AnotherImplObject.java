/*
 * InterfaceObject implementation holding one string capped at 128 characters; the protected
 * no-argument constructor leaves it at its preset default.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;

public class AnotherImplObject implements InterfaceObject {
	@StringLength(128)
	private String value = "default value";
	
	protected AnotherImplObject() {
		
	}
	
	public AnotherImplObject(final String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
