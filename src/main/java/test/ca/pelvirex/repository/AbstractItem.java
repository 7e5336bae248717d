/*
 * Abstract base whose public string field, capped at 128 characters by StringLength, every
 * subclass inherits with a preset value.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;

public abstract class AbstractItem {
	@StringLength(128)
	public String inAbstractValue = "this value is in abstract class";
	
	protected AbstractItem() {}
}
