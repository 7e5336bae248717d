/*
 * Concrete AbstractItem adding a 128-character public description, which the protected no-argument
 * constructor leaves null.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;

public class FirstItem extends AbstractItem {
	private static final long serialVersionUID = 1L;
	
	@StringLength(128)
	public String firstItemDesc;
	
	protected FirstItem() {}
	
	public FirstItem(final String desc) {
		firstItemDesc = desc;
	}
}
