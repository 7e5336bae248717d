/*
 * Augment carrying only a name; the no-argument constructor leaves that name null.
 */
package test.ca.pelvirex.repository.augment;

import ca.pelvirex.java.augment.AugmentImpl;

public class ManualAugment extends AugmentImpl {

	private String name;

	protected ManualAugment(){ }
	public ManualAugment(String aName) {
		this.name = aName;
	}

}
