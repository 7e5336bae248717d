package test.ca.pelvirex.repository.augment;

import ca.pelvirex.java.augment.Augment.AugmentsClasses;
import ca.pelvirex.java.augment.AugmentImpl;

import java.util.Date;

@AugmentsClasses(SampleAugmented.class)
public class AutomaticAugment extends AugmentImpl {

	private String assignedTo;
	/**
	 * The timestamp is fixed when each augment instance is constructed.
	 */
	private final String aField = "created at: "+ new Date();
	
	@Override
	public boolean init() {
		// The cast to Object calls toString on the augmented instance, whatever the field's
		// declared type.
		this.assignedTo = ((Object) this.augmented).toString();
		return true;
	}

}
