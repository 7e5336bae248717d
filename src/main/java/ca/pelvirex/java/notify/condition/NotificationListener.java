/*
 * Receives a triggered condition together with the source it came from.
 */
package ca.pelvirex.java.notify.condition;

public interface NotificationListener {

	void onNotification(NotificationSource source, NotificationCondition condition);
}
