package ca.pelvirex.java.collection.pool;

/**
 * Instances taken out for use and returned to be used again.
 */
public interface Pool {

	Object takeInstance() throws InstantiationException;

	void returnInstance(Object instance);
}
