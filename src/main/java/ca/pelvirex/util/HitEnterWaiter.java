package ca.pelvirex.util;

import java.io.IOException;

/**
 * Waits a number of seconds for the user to press Enter on standard input.
 */
public class HitEnterWaiter {

	private final int seconds;

	public HitEnterWaiter(int seconds) {
		this.seconds = seconds;
	}

	/** True when Enter was pressed before the time ran out. */
	public boolean waitForEnter() throws IOException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			while (System.in.available() > 0) {
				if (System.in.read() == '\n') {
					return true;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
