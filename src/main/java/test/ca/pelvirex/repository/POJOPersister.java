/*
 * Adds one SampleObject through the default repository and prints it before and after, along with
 * the key the stored copy reports as a PersistentObject. The transaction is committed and the
 * connection returned in a finally block, so both happen even if adding or printing throws. Any
 * exception then ends the process with status -1.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.xml.io.ClassTransformer;

import org.apache.log4j.Logger;

public class POJOPersister {
	
	private static final Logger log = Logger.getLogger(POJOPersister.class);
	
	public static void main( String[] args ) {
		
		try {
			final SampleObject pojo = new SampleObject("cglibtest");
			final ObjectRepository repo = Repository.getRepository();
			final ObjectRepositoryConnection conn = repo.takeConnection();
			final Transaction tx = conn.getTransaction();
			try {
				System.out.println("Original:\n" +
					new ClassTransformer(pojo).toString());
				
				// Later output uses the returned object rather than pojo, since it is the one cast
				// to PersistentObject for its key.
				final Object added = conn.add(pojo, tx);
				
				System.out.println("Added with key: " +
					((PersistentObject)added).getKey() + "\n" +
					new ClassTransformer(added).toString());
			} finally {
				tx.commitTransaction();
				repo.returnConnection(conn);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
