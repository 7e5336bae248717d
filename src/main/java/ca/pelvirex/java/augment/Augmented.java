package ca.pelvirex.java.augment;

/**
 * An object carrying augments.
 */
public interface Augmented {

	Augments getAugments();
}
