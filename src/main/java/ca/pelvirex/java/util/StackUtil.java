package ca.pelvirex.java.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackUtil {

	/** The printed stack trace, causes included. */
	public static String getStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	/** The exception's text, then at most maxFrames of its frames, a line each. */
	public static String getStackTrace(Throwable t, int maxFrames) {
		StringBuilder result = new StringBuilder(t.toString());
		StackTraceElement[] frames = t.getStackTrace();
		for (int i = 0; i < frames.length && i < maxFrames; i++) {
			result.append("\n\tat ").append(frames[i]);
		}
		return result.toString();
	}
}
