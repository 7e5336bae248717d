package ca.pelvirex.java.augment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Something attached to an object beside its own fields.
 */
public interface Augment {

	/**
	 * On a registered augment: it is attached automatically to every augmented instance of these
	 * classes.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface AugmentsClasses {
		Class<?>[] value();
	}

	/** Called once the augmented object is set; false leaves the augment off. */
	boolean init();

	void setAugmented(Object augmented);
}
