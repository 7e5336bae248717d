/*
 * Builds a query over this class's own fields hairColour and numToes, with a where suffix of three
 * $ placeholders and two sort orders. It then prints the query in its native form and as produced
 * by OQLSerializer.serialize, so the two text forms can be compared. The run goes through the
 * Application framework, which the static block points at this class.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.castor.query.OQLSerializer;
import ca.pelvirex.repository.query.ClassQuery;

import org.apache.log4j.Logger;

public class OQLSerializationTester extends Application {
	/**
	 * These fields are the names the query suffix and order specifications refer to.
	 */
	private String hairColour;
	private final int numToes = 0;
	
	private static Logger log;

	public OQLSerializationTester() {
		super("Test to and from ClassQuery");
	}

	static {
		// Set in a static block so the framework sees this class as the main class as soon as it
		// loads.
		mainClass = OQLSerializationTester.class;
		log = Logger.getLogger(OQLSerializationTester.class);
	}

	/* (non-Javadoc)
	 * @see ca.pelvirex.java.run.Application#run(ca.pelvirex.java.spec.argument.ArgumentContext)
	 */
	@Override
	protected void run(final ArgumentContext ctx) throws Throwable {
		final JSQLClassQuery<OQLSerializationTester> q =
			new JSQLClassQuery<OQLSerializationTester>(
				OQLSerializationTester.class);
		q.setQuerySuffix("(hairColour LIKE $) OR ((numToes > $) AND " +
			"(numToes <= $))");
		// numToes is the first sort key, descending; hairColour only breaks ties, ascending.
		q.addOrderSpecification("numToes", ClassQuery.Order.DESCENDING);
		q.addOrderSpecification("hairColour", ClassQuery.Order.ASCENDING);
		System.out.println("Query (native format): " + q);
		System.out.println(OQLSerializer.serialize(q));
	}
}
