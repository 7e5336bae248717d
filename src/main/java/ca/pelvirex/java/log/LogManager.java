package ca.pelvirex.java.log;

import org.apache.log4j.Logger;

public class LogManager {

	/** The logger of the class that calls this method. */
	public static Logger declareLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c);
	}
}
