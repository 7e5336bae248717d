/*
 * An object repository backed by a SerializingDB. It refuses a null db, and every connection it
 * creates is given this repository and that same db.
 */
package ca.pelvirex.repository.serializing;

import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryImpl;

public class SerializingObjectRepository extends ObjectRepositoryImpl {
  
  private SerializingDB db = null;
  
	public SerializingObjectRepository(SerializingDB db) {
    super();
    if(db == null) {
      throw new RuntimeException("db must not be null."); //$NON-NLS-1$
    }
    this.db = db;
  }

	protected ObjectRepositoryConnection createConnection() throws InstantiationException {
    return new SerializingObjectRepositoryConnection(this,db);
  }
}
