package test.ca.pelvirex.repository;

import org.junit.Test;

import test.ca.pelvirex.repository.augment.AugmentTester;

/**
 * Job P13: augments stored and fetched with their object, by the program's own test.
 */
public class AugmentTest {

	@Test
	public void augmentsSurviveStoreAndFetch() {
		System.setProperty("dbURL", "jdbc:derby:target/augment-" + System.nanoTime());
		new AugmentTester().test();
	}
}
