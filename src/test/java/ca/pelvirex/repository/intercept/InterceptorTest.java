/*
 * Stores, fetches and removes one Listened object and then compares two traces. The first is the
 * calls recorded by RecordingInterceptor, filtered to this class; the second is the calls the
 * object's own PersistenceListener methods add to heard. Both traces must show update, fetch and
 * remove in that order, each with its before and after step.
 */
package ca.pelvirex.repository.intercept;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.notify.PersistenceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Job L5: a registered interceptor and a stored class's own listener calls, around update, fetch
 * and remove.
 */
public class InterceptorTest {

	/**
	 * Static, so the hooks of instances built by the repository write to the same list the test
	 * reads.
	 */
	static final List<String> heard = new ArrayList<String>();

	public static class Listened implements PersistenceListener {
		private String name;

		protected Listened() {
		}

		Listened(String name) {
			this.name = name;
		}

		public void onBeforeFetch(Transaction tx) {
			heard.add("onBeforeFetch");
		}

		public Object onAfterFetch(Transaction tx) {
			return heard.add("onAfterFetch " + name);
		}

		public Object onBeforeUpdate(Transaction tx) {
			return heard.add("onBeforeUpdate " + name);
		}

		public Object onAfterUpdate(boolean wasAdd, Transaction tx) {
			return heard.add("onAfterUpdate " + wasAdd);
		}

		public void onBeforeRemove(Transaction tx) {
			heard.add("onBeforeRemove " + name);
		}

		public void onAfterRemove(Transaction tx) {
			heard.add("onAfterRemove " + name);
		}
	}

	@Test
	public void callsAroundUpdateFetchRemove() throws Exception {
		System.setProperty("dbURL", "jdbc:derby:target/intercept-" + System.nanoTime());
		Repo.update(new Listened("a"));
		// Reading the object back by its name field runs the fetch hooks.
		Listened fetched = (Listened) JSQLQuery.getObjectByFieldQuery(Listened.class, "name", "a").getObject();
		Repo.remove(fetched);
		Repo.commitAndClose();

		// The interceptor sees every class's calls, hence the filter on the " Listened" suffix.
		assertEquals(Arrays.asList("beforeUpdate Listened", "afterUpdate Listened", "beforeFetch Listened", "afterFetch Listened",
				"beforeRemove Listened", "afterRemove Listened"),
				RecordingInterceptor.calls.stream().filter(call -> call.endsWith(" Listened")).collect(Collectors.toList()));
		// "onAfterUpdate true" marks the first store as an add, and onBeforeFetch records no name
		// by its own code.
		assertEquals(Arrays.asList("onBeforeUpdate a", "onAfterUpdate true", "onBeforeFetch", "onAfterFetch a", "onBeforeRemove a",
				"onAfterRemove a"), heard);
	}
}
