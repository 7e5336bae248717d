/*
 * Base augment that keeps a reference to the object it is attached to and whose init() accepts
 * attachment.
 */
package ca.pelvirex.java.augment;

public class AugmentImpl implements Augment {

	/** The object this augments. */
	protected transient Object augmented;

	public boolean init() {
		return true;
	}

	public void setAugmented(Object augmented) {
		this.augmented = augmented;
	}
}
