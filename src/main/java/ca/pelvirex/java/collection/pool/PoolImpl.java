package ca.pelvirex.java.collection.pool;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A thread-safe pool: an idle instance is handed out again, else a new one is made by
 * newInstance(). Returning an instance that is idle already changes nothing.
 */
public abstract class PoolImpl implements Pool {

	private final ArrayDeque<Object> idle = new ArrayDeque<Object>();
	private final Set<Object> idleSet = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	public abstract Object newInstance() throws InstantiationException;

	public Object takeInstance() throws InstantiationException {
		synchronized (idle) {
			Object result = idle.poll();
			if (result != null) {
				idleSet.remove(result);
				return result;
			}
		}
		return newInstance();
	}

	public void returnInstance(Object instance) {
		synchronized (idle) {
			if (instance != null && idleSet.add(instance)) {
				idle.push(instance);
			}
		}
	}
}
