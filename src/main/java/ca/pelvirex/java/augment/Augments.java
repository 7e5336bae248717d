package ca.pelvirex.java.augment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The augments of one object: those given to it, which are stored with it, and those that the
 * registration lists attach to its class, which are attached again whenever it is made.
 */
public class Augments {

	/** The field that a mapping stores an augmented object's given augments under. */
	public static final Field STORED;

	static {
		try {
			STORED = Augments.class.getDeclaredField("augments");
		} catch (NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private List<Augment> augments = new ArrayList<Augment>();
	final transient List<Augment> automatic = new ArrayList<Augment>();

	public boolean hasAugment(Class<?> type) {
		for (Augment a : getAugments()) {
			if (type.isInstance(a)) {
				return true;
			}
		}
		return false;
	}

	/** All the augments, the automatic ones first. */
	public List<Augment> getAugments() {
		List<Augment> all = new ArrayList<Augment>(automatic);
		all.addAll(augments);
		return all;
	}

	void add(Augment augment) {
		augments.add(augment);
	}
}
