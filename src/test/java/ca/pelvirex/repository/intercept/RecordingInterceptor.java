/*
 * Records every update, fetch and remove it intercepts as the call name plus the object's resolved
 * simple class name. The records go into a static list that InterceptorTest reads. Each hook
 * returns the object it was given, so the operation continues with that same object.
 */
package ca.pelvirex.repository.intercept;

import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A caller's interceptor, listed in the test resources' META-INF/services: it records each call.
 */
public class RecordingInterceptor extends RepositoryInterceptorAdaptor {

	/**
	 * Static and never cleared here, so it collects the calls of every test in the run.
	 */
	public static final List<String> calls = new ArrayList<String>();

	/**
	 * For an InterceptorTest.Listened object this adds, for example, "afterFetch Listened".
	 */
	private PersistentObject record(String call, PersistentObject obj) {
		calls.add(call + " " + obj.getResolvedClass().getSimpleName());
		return obj;
	}

	@Override
	public PersistentObject beforeUpdate(PersistentObject toUpdate, Transaction tx) {
		return record("beforeUpdate", toUpdate);
	}

	@Override
	public PersistentObject afterUpdate(PersistentObject updated, boolean wasAdded, Transaction tx) {
		return record("afterUpdate", updated);
	}

	@Override
	public PersistentObject beforeFetch(PersistentObject fetched, Transaction tx) {
		return record("beforeFetch", fetched);
	}

	@Override
	public PersistentObject afterFetch(PersistentObject fetched, Transaction tx) {
		return record("afterFetch", fetched);
	}

	@Override
	public PersistentObject beforeRemove(PersistentObject toRemove, Transaction tx) {
		return record("beforeRemove", toRemove);
	}

	@Override
	public PersistentObject afterRemove(PersistentObject removed, Transaction tx) {
		return record("afterRemove", removed);
	}
}
