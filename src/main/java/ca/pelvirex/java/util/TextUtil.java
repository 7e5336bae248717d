/*
 * Joins arrays and lists into comma-separated text and splits such text back into trimmed items.
 * The primitive-array and list forms box or convert their values and pass them to the Object-array
 * join, so each of them returns null for null input.
 */
package ca.pelvirex.java.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers: naming, padding and the comma separated form that array fields are stored in.
 */
public class TextUtil {

	/**
	 * Inserts an underscore before each capital letter after the first character:
	 * SampleObject gives Sample_Object.
	 */
	public static String upcasesToUnderscore(String s) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each capital after the first character gets its own underscore, so a run of capitals
			// is split too: XMLFile gives X_M_L_File.
			if (i > 0 && Character.isUpperCase(c)) {
				result.append('_');
			}
			result.append(c);
		}
		return result.toString();
	}

	public static String pad(String s, int width) {
		StringBuilder result = new StringBuilder(s);
		// A string already at or past width comes back unchanged, not cut short.
		while (result.length() < width) {
			result.append(' ');
		}
		return result.toString();
	}

	public static String repeat(String s, int count) {
		StringBuilder result = new StringBuilder();
		// A count of zero or less gives an empty string.
		for (int i = 0; i < count; i++) {
			result.append(s);
		}
		return result.toString();
	}

	public static String arrayToString(Object[] vals) {
		if (vals == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < vals.length; i++) {
			// Elements are written with no quoting, and a null element appears as null: ["a",
			// null] gives a,null.
			result.append(i > 0 ? "," : "").append(vals[i]);
		}
		return result.toString();
	}

	public static String arrayToString(int[] vals) {
		return vals == null ? null : arrayToString(java.util.Arrays.stream(vals).boxed().toArray());
	}

	public static String arrayToString(long[] vals) {
		return vals == null ? null : arrayToString(java.util.Arrays.stream(vals).boxed().toArray());
	}

	public static String arrayToString(double[] vals) {
		return vals == null ? null : arrayToString(java.util.Arrays.stream(vals).boxed().toArray());
	}

	public static String arrayToCSV(String[] vals) {
		return arrayToString(vals);
	}

	public static String listToCSV(List<String> vals) {
		return objectsToCSVString(vals);
	}

	public static String toCSVString(List<String> vals) {
		return objectsToCSVString(vals);
	}

	public static String objectsToCSVString(List<?> vals) {
		return vals == null ? null : arrayToString(vals.toArray());
	}

	/** The items of a comma separated string, trimmed; none for null or "". */
	public static String[] csvToArray(String csv) {
		return csvToList(csv).toArray(new String[0]);
	}

	public static List<String> csvToList(String csv) {
		List<String> result = new ArrayList<String>();
		// Null and empty text both give an empty list, not a list holding one empty item.
		if (csv == null || csv.length() == 0) {
			return result;
		}
		// The limit of -1 keeps trailing empty items: "a, b," gives [a, b, ""].
		for (String item : csv.split(",", -1)) {
			result.add(item.trim());
		}
		return result;
	}

	/**
	 * Breaks the text into lines of about width characters, at spaces, each indented by indent
	 * spaces.
	 */
	public static String wrap(String text, int width, int indent) {
		String in = repeat(" ", indent);
		StringBuilder result = new StringBuilder();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			// A line is flushed when adding the word would reach width, and the joining space
			// keeps a line at most width long. With width 10, "aaaa bbbbb cc" gives "aaaa bbbbb"
			// and then "cc". A word longer than width sits alone on its line, and the indent does
			// not count toward width.
			if (line.length() > 0 && line.length() + word.length() >= width) {
				result.append(in).append(line).append('\n');
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		// The last line has no trailing newline.
		return result.append(in).append(line).toString();
	}
}
