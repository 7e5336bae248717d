/*
 * A process-wide registry of condition and listener pairs: addNotificationRequest appends a pair,
 * and triggerNotification tests each registered condition against the one that occurred and calls
 * the matching listeners. Requests are never removed, and a pair registered twice is called twice.
 */
package ca.pelvirex.java.notify.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds notification requests and tells each listener whose condition is triggered.
 */
public class NotificationManager {

	private static final Logger log = Logger.getLogger(NotificationManager.class);
	private static final NotificationManager manager = new NotificationManager();

	private final List<Map.Entry<NotificationCondition, NotificationListener>> requests = new ArrayList<Map.Entry<NotificationCondition, NotificationListener>>();

	public static NotificationManager getManager() {
		return manager;
	}

	public synchronized void addNotificationRequest(NotificationCondition condition, NotificationListener listener) {
		requests.add(Map.entry(condition, listener));
	}

	/** Calls, on this thread, each listener whose condition the occurred one triggers. */
	public void triggerNotification(NotificationSource source, NotificationCondition occurred) {
		List<Map.Entry<NotificationCondition, NotificationListener>> current;
		synchronized (this) {
			// Copying under the lock lets listeners add requests while the list is walked without
			// a ConcurrentModificationException; such requests count from the next trigger on.
			current = new ArrayList<Map.Entry<NotificationCondition, NotificationListener>>(requests);
		}
		for (Map.Entry<NotificationCondition, NotificationListener> request : current) {
			if (request.getKey().triggeredBy(occurred)) {
				try {
					request.getValue().onNotification(source, occurred);
				} catch (RuntimeException e) {
					log.error("Notification listener failed: " + request.getValue(), e);
				}
			}
		}
	}
}
