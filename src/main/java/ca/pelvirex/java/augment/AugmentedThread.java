/*
 * Thread subclass holding a per-thread map of keyed values and a list of finishers. The static
 * methods reach these only from code running on such a thread and throw IllegalStateException
 * elsewhere. The map and list are plain collections touched from the owning thread, apart from
 * addAugment, which can seed values before start. run() calls every finisher after the target
 * returns or throws.
 */
package ca.pelvirex.java.augment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A thread that carries named values (augments) for the code it runs. A value may come with a
 * finisher, which runs on the thread when its run() ends.
 */
public class AugmentedThread extends Thread {

	private static final Logger log = Logger.getLogger(AugmentedThread.class);

	private final Map<String, Object> augments = new HashMap<String, Object>();
	private final List<Runnable> finishers = new ArrayList<Runnable>();

	public AugmentedThread(Runnable target) {
		super(target);
	}

	public void addAugment(String key, Object value) {
		augments.put(key, value);
	}

	@Override
	public void run() {
		try {
			super.run();
		} finally {
			// Reading size() on each pass also runs finishers added by an earlier finisher. A
			// failing finisher is only logged, so the rest still run and the target's own
			// exception still propagates.
			for (int i = 0; i < finishers.size(); i++) {
				try {
					finishers.get(i).run();
				} catch (Throwable t) {
					log.error("Thread finisher failed", t);
				}
			}
		}
	}

	public static boolean isAugmentedThread() {
		return Thread.currentThread() instanceof AugmentedThread;
	}

	public static void augment(String key, Object value) {
		current().augments.put(key, value);
	}

	/**
	 * Reusing a key replaces the value but adds a second finisher, so both finishers run at the
	 * end.
	 */
	public static void augment(String key, Object value, Runnable finisher) {
		AugmentedThread t = current();
		t.augments.put(key, value);
		t.finishers.add(finisher);
	}

	public static Object getAugment(String key) {
		return current().augments.get(key);
	}

	public static boolean hasAugment(String key) {
		return current().augments.containsKey(key);
	}

	private static AugmentedThread current() {
		if (!isAugmentedThread()) {
			throw new IllegalStateException("Not an AugmentedThread: " + Thread.currentThread());
		}
		return (AugmentedThread) Thread.currentThread();
	}
}
