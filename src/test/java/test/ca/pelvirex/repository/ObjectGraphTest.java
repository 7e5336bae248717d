/*
 * Runs the repository, lazy-loading, paging and tight-join check programs in this JVM against one
 * Derby database shared by all four tests.
 */
package test.ca.pelvirex.repository;

import org.junit.BeforeClass;
import org.junit.Test;

import test.ca.pelvirex.repository.join.TightJoinTest;
import test.ca.pelvirex.repository.lazy.LazyLoaderTest;
import test.ca.pelvirex.repository.paging.PagingTest;

/**
 * Jobs P9 to P12: the author's check programs on a Derby database of this test's own.
 */
public class ObjectGraphTest {

	@BeforeClass
	public static void database() {
		// Set once before any test, so every check here uses the same new path.
		System.setProperty("dbURL", "jdbc:derby:target/graphdb-" + System.nanoTime());
	}

	@Test
	public void repositoryTesterTwice() throws Exception {
		new RepositoryTester().test();
		// The second run works on the database as the first run left it.
		new RepositoryTester().test();
	}

	@Test
	public void lazyLoading() throws Exception {
		new LazyLoaderTest().testLazyLoading();
	}

	@Test
	public void paging() throws Exception {
		new PagingTest().test();
	}

	@Test
	public void tightJoin() throws Exception {
		new TightJoinTest().testTightJoin();
	}
}
