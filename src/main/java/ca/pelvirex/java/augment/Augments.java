package ca.pelvirex.java.augment;

import java.util.ArrayList;
import java.util.List;

/**
 * The augments of one object.
 */
public class Augments {

	private final List<Augment> augments = new ArrayList<Augment>();

	public boolean hasAugment(Class<?> type) {
		for (Augment a : augments) {
			if (type.isInstance(a)) {
				return true;
			}
		}
		return false;
	}

	public List<Augment> getAugments() {
		return augments;
	}
}
