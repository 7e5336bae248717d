/*
 * Augment tied to SampleAugmented by its annotation; init records the augmented object's toString,
 * and aField holds the construction time as text.
 */
package test.ca.pelvirex.repository.augment;

import ca.pelvirex.java.augment.Augment.AugmentsClasses;
import ca.pelvirex.java.augment.AugmentImpl;

import java.util.Date;

@AugmentsClasses(SampleAugmented.class)
public class AutomaticAugment extends AugmentImpl {

	private String assignedTo;
	private final String aField = "created at: "+ new Date();
	
	@Override
	public boolean init() {
		this.assignedTo = this.augmented.toString();
		return true;
	}

}
