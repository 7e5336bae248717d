package ca.pelvirex.java.text;

import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.IOException;

/**
 * A text with a cursor, for finding a place in it and inserting there.
 */
public class ParseContext {

	private final StringBuilder text;
	private int pos = 0;

	public ParseContext(File file) throws IOException {
		text = new StringBuilder(IOUtil.readFromFile(file));
	}

	/** Moves the cursor past the next occurrence of s, if there is one. */
	public boolean ifCanThenRepositionToAfter(String s) {
		int found = text.indexOf(s, pos);
		if (found == -1) {
			return false;
		}
		pos = found + s.length();
		return true;
	}

	public void insert(String s) {
		text.insert(pos, s);
		pos += s.length();
	}

	public String getString() {
		return text.toString();
	}
}
