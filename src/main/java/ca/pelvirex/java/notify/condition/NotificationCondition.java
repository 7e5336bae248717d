package ca.pelvirex.java.notify.condition;

/**
 * What a listener waits for. Conditions with equal keys are the same condition.
 */
public interface NotificationCondition {

	Object getKey();

	/** True when the condition that occurred satisfies this one. */
	boolean triggeredBy(NotificationCondition condition);
}
