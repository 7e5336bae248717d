package ca.pelvirex.java.test;

import java.util.ArrayList;
import java.util.List;

/**
 * A base for check programs run as JUnit tests: named checks grouped in nested sections. A failed
 * check is printed and remembered; testsFinish and testsExit then throw, so that the test fails.
 * A failed required check throws at once.
 */
public abstract class UnitTest {

	private final List<String> sections = new ArrayList<String>();
	private final List<String> failures = new ArrayList<String>();
	private int passed = 0;

	protected void testSection(String name) {
		sections.add(name);
		System.out.println(indent() + "[" + name + "]");
	}

	protected void testSectionEnd() {
		if (!sections.isEmpty()) {
			sections.remove(sections.size() - 1);
		}
	}

	protected void testPassed(String name) {
		test(name, true);
	}

	protected boolean test(String name, boolean ok) {
		return test(name, ok, null);
	}

	protected boolean test(String name, boolean ok, String failMsg) {
		String path = String.join("/", sections) + ": " + name;
		if (ok) {
			passed++;
			System.out.println(indent() + "passed: " + name);
		} else {
			failures.add(path + (failMsg != null ? " (" + failMsg + ")" : ""));
			System.out.println(indent() + "FAILED: " + name + (failMsg != null ? ": " + failMsg : ""));
		}
		return ok;
	}

	protected boolean test(String name, boolean ok, String failMsg, String note) {
		if (note != null) {
			System.out.println(indent() + "note: " + note);
		}
		return test(name, ok, failMsg);
	}

	protected boolean testRequired(String name, boolean ok, String failMsg) {
		if (!test(name, ok, failMsg)) {
			throw new IllegalStateException("Required check failed: " + name + ": " + failMsg);
		}
		return ok;
	}

	/** Prints the counts; throws when a check failed. */
	protected void testsFinish() {
		System.out.println(passed + " passed, " + failures.size() + " failed");
		if (!failures.isEmpty()) {
			throw new IllegalStateException("Failed checks:\n" + String.join("\n", failures));
		}
	}

	protected void testsExit() {
		testsFinish();
	}

	private String indent() {
		return "  ".repeat(sections.size());
	}
}
