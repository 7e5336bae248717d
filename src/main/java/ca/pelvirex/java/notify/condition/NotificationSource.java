package ca.pelvirex.java.notify.condition;

/**
 * Something whose changes can be listened to.
 */
public interface NotificationSource {
}
