package ca.pelvirex.java.run;

/**
 * A unit of work that may throw any exception.
 */
public interface MessyRunnable {

	void run() throws Exception;
}
