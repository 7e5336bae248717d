/*
 * Holds the runtime state for running one ClassQuery: parameters bound in order, a start index and
 * a spanning (page size, with -1 meaning all objects), plus an order-by clause it pushes into the
 * query. Fetch methods pass the whole context to an ObjectRepositoryConnection. The connection
 * comes either from the caller's Transaction or from one taken from the Repository, which is
 * committed and returned in a finally block. Setters return this for chaining. The paging fetches
 * overwrite start and spanning, so those values stay set for later calls on the same context.
 * ObjectsIterator pages through results by moving the context's start index forward between
 * fetches.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.PersistentList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryContext<E> {
  
  /**
   * Pairs a mapped field name with a direction; setOrderFields turns it into a column name
   * followed by asc or desc.
   */
  public static class OrderField {
    public static enum Ordering {
      ASCENDING, DESCENDING
    }
    private final String fieldName;
    private final Ordering order;
    public OrderField(String fieldName, Ordering order) {
      this.fieldName = fieldName;
      this.order = order;
    }
  }

  private static final Logger log = Logger.getLogger(ObjectsIterator.class);

	/**
	 * Pages through results one chunk at a time, so each next() yields a whole chunk rather than
	 * one object. Before every fetch it writes the start index into the shared context, so any
	 * other use of that context during iteration changes where the next fetch begins.
	 */
	public static class ObjectsIterator<F> {
		private Collection<?> current;
		private final Transaction tx; 
		private final QueryContext<F> context;
		private int lastIdx;
		public ObjectsIterator(QueryContext<F> context, Collection<F> prime, Transaction tx) {
			this.context = context;
			// A spanning of 0 or -1 is replaced by 30 on the context itself, so the change remains
			// after the iterator is gone.
			if (context.getSpanning() == 0 
					|| context.getSpanning() == -1) {
				// We wouldn't logically do an overall query using this iterator... if it is set to 0 or -1 then reset to default.
				context.setSpanning(30);
				log.warn("Reset spanning to: " + context.getSpanning());
			}
			this.current = prime;
			this.tx = tx; 
			// lastIdx starts at the context's start index and grows by the size of each chunk
			// handed out.
			this.lastIdx = context.getStartIndex();
		}
		
		public boolean hasNext() throws ObjectRepositoryException {
			// If the iterator was consumed, then go and get the next list.
			if (current == null) {
				// With start 0 and spanning 30, the first fetch begins at 0. A chunk of 30 moves
				// lastIdx to 30 and the next fetch begins there. A later chunk of 12 leaves
				// lastIdx at 42, and an empty fetch from 42 ends the iteration.
				context.setStartIndex(lastIdx);
				Collection<?> fetch = context.getObjects(tx);
				// An empty fetch leaves current null, so this call returns false and a further
				// hasNext fetches again.
				if (fetch.size() > 0) {
					current = fetch;
				}
			}
			if (current != null) return true;
			return false;
		}
		/**
		 * Hands over the current chunk; the next hasNext() fetches the one after it.
		 */
		public Object next() {
			// Requires a prior hasNext that returned true; when current is null, chunk.size()
			// throws NullPointerException.
			Collection<?> chunk = current;
			current = null;
			lastIdx += chunk.size();
			return chunk;
		}
		public void remove() {
			throw new NotImplementedException("remove");
		}
	}
  /**
   * list to group all parameters in order.
   */
  private final List<Object> params = new ArrayList<Object>();
  
  /**
   * Number of objects to span over. An object spanning of -1 means span over all objects.
   */
  private int spanning = -1;

  /**
   * First object (with respect to sort) to return.
   */
  private int startPos = 0; //first object
  
  private final ClassQuery<E> query;

  QueryContext(ClassQuery<E> query) {
    this.query = query;
  }


  /**
   * Sets the number of objects the query returns; -1 spans over all objects.
   * 
   * This method retuns 'this' instance so it can be chainned.
   * @param spanning
   * @return this
   */
  public QueryContext<E> setSpanning(int spanning) {
    this.spanning = spanning;
    return this;
  }

  public QueryContext<E> setStartIndex(int startIdx) {
    this.startPos = startIdx;
    return this;
  }
  
  public int getSpanning() {
    return spanning;
  }
  
  public QueryContext<E> setOrderStatement(String ordering) {
    // The prefix is added only when it is missing, so 'name asc' becomes 'order by name asc'. The
    // result is stored on the ClassQuery, not on this context.
    if (!ordering.startsWith("order by"))
      ordering = "order by " + ordering;
    query.setOrderStatement(ordering); 
    return this;
  }
  

	/**
	 * Runs the query and returns an iterator where it will return the same objects
	 * as before but in 'spanning' chunks.
	 * 
	 * @throws ObjectRepositoryException
	 */
	public ObjectsIterator<E> getObjectsIterator(Transaction tx)
			throws ObjectRepositoryException {
		// The first chunk is fetched by hasNext(), after the iterator has set the chunk size.
		return new ObjectsIterator<E>(this, null, tx);
	}
	
  public E getObject(Transaction tx) throws NoSuchObjectException, ObjectRepositoryException {
    ObjectRepositoryConnection con = tx.getConnection();
    return con.getObject(this, tx);
  }

  public List<E> getObjects(Transaction tx) throws ObjectRepositoryError {
    ObjectRepositoryConnection con = tx.getConnection();
    return con.getObjects(this, tx);
  }

  public QueryContext<E> bind(int val) {
    // Parameters are kept in bind order and matched by position to the query's placeholders; ints
    // are boxed as Integer and longs (see bind(long)) as Long.
    params.add(new Integer(val));
    return this;
  }
  public QueryContext<E> bind(Object val) {
    params.add(val);
    return this;
  }
  
  public Class<?> getClassToQuery() {
    return query.getClassToQuery();
  }

  public ClassQuery<E> getQuery() {
    return query;
  }

  /**
   * ArrayList.toArray builds a new array on each call, so changing the returned array does not
   * affect params.
   */
  public Object[] getParameters() {
    return params.toArray();
  }

  public int getStartIndex() {
    return startPos;
  }

  public boolean hasParameters() {
    return !params.isEmpty();
  }

  public QueryContext<E> bind(long from) {
    return this.bind(new Long(from));
  }
  
  /**
   * Writes spanning and start into this context before fetching, so both stay set for any later
   * call.
   */
  public PersistentList<E> getObjects(int from, int spanning, Transaction tx) throws ObjectRepositoryException {
    this.setSpanning(spanning);
    this.setStartIndex(from);
    return tx.getConnection().getObjects(this, tx);
  }
  
  public PersistentList<E> getObjects(PersistentList<E> objects, Transaction tx) throws ObjectRepositoryException {
    return tx.getConnection().getObjects(this, objects, tx);
  }

  @Override
  public String toString() {
    if (query == null) return String.valueOf(query);
    if (params.isEmpty()) return query.toString();
    // split drops trailing empty strings, so a query ending in '?' still gives one piece per
    // placeholder. For 'a = ? and b = ?' with params 1 and x, the pieces are 'a = ' and ' and b =
    // ', which produces 'a = 1 and b = x'. Params beyond the number of pieces are left out.
    String[] split = query.toString().split("\\?");
    // Length 0 occurs only when the text is made up of '?' characters and nothing else.
    if (split.length == 0) return query.toString();
    String msg = "";
    for (int i = 0; i < split.length; i++) {
      msg += split[i];
      if (i < params.size()) msg += params.get(i);
    }
    return msg;
  }

  public SubList<E> getAllObjects(Transaction tx) throws ObjectRepositoryException {
    // Uses start 0 and spanning -1, so every object is returned; these values stay set on the
    // context afterwards.
    return getObjects(0,-1,tx);
  }

  public List<E> getObjects() throws ObjectRepositoryError {
    // Takes a pooled connection and its transaction; the finally block commits and returns the
    // connection whether the query succeeds or throws.
    ObjectRepositoryConnection conn = Repository.getRepository().takeConnection();
    Transaction tx = conn.getTransaction();
    try {
      return conn.getObjects(this, tx);
    } finally {
      //TODO take care of failed transactions
      tx.commitTransaction();
      Repository.returnConnection(conn);
    }
  }

  public E getObject() throws NoSuchObjectException {
    try {
      ObjectRepositoryConnection conn = Repository.getRepository().takeConnection();
      Transaction tx = conn.getTransaction();
      try {
        return conn.getObject(this, tx);
      } finally {
        //TODO take care of failed transactions
        tx.commitTransaction();
        Repository.returnConnection(conn);
      }
    } catch(NoSuchObjectException nsoe) {
      // NoSuchObjectException passes through unchanged; other ObjectRepositoryExceptions are
      // wrapped in ObjectRepositoryError, which is unchecked because getObjectIterator(tx) throws
      // it without declaring it.
      throw nsoe;
    } catch (ObjectRepositoryException ore) {
      throw new ObjectRepositoryError("exception getting objects", ore);
    }
  }
  
  public SubList<E> getObjects(int starting, int spanning) {
    ObjectRepositoryConnection conn = Repository.getRepository().takeConnection();
    Transaction tx = conn.getTransaction();
    try {
      setSpanning(spanning);
      setStartIndex(starting);
      return conn.getObjects(this, tx);
    } finally {
      //TODO take care of failed transactions
      tx.commitTransaction();
      Repository.returnConnection(conn);
    }
  }
  
  /**
   * Fills the caller's holder in place instead of returning a list.
   */
  public void getObjects(PersistentList<E> holder, int starting, int spanning) {
    try {
      ObjectRepositoryConnection conn = Repository.getRepository().takeConnection();
      Transaction tx = conn.getTransaction();
      try {
        setSpanning(spanning);
        setStartIndex(starting);
        conn.getObjects(this, holder, tx);
      } finally {
        //TODO take care of failed transactions
        tx.commitTransaction();
        Repository.returnConnection(conn);
      }
    } catch (ObjectRepositoryException e) {
      throw new ObjectRepositoryError("exception getting objects", e);
    }
  }

  public ResultIterator<E> getObjectIterator() {
    // Takes a pooled connection and hands its transaction to getObjectIterator(tx); nothing here
    // commits that transaction or returns the connection.
    ObjectRepositoryConnection conn = Repository.getRepository().takeConnection();
    Transaction tx = conn.getTransaction();
    return getObjectIterator(tx);
  }
  
  public ResultIterator<E> getObjectIterator(Transaction tx) {
    try {
      return tx.getConnection().iterator(this, tx);
    } catch (ObjectRepositoryException e) {
      throw new ObjectRepositoryError("exception getting objects", e);
    }
  }

  public QueryContext<E> setOrderField(QueryContext.OrderField orderPair) {
    return setOrderFields(new OrderField[] { orderPair });
  }
  
  public QueryContext<E> setOrderFields(QueryContext.OrderField[] orderPairs) {
    // Each field name is looked up in the JSQL mapping of the queried class and replaced by its
    // column name, and any order other than ASCENDING becomes desc. For example, (name, ASCENDING)
    // and (age, DESCENDING) give '<name column> asc, <age column> desc', which setOrderStatement
    // then prefixes with 'order by'.
    JSQLClassMapping jsqlMappings = 
        JSQLMappings.getJSQLMappingQuiet(query.forClass);
    String stmt = "";
    for (int i = 0; i < orderPairs.length; i++) {
      QueryContext.OrderField pair = orderPairs[i];
      JSQLFieldMapping jsqlFieldMapping = (JSQLFieldMapping) jsqlMappings.getFieldMapping(pair.fieldName);
      stmt += jsqlFieldMapping.column.name 
          + " " + (pair.order == QueryContext.OrderField.Ordering.ASCENDING ? "asc" : "desc");
      if (i + 1 < orderPairs.length) stmt += ", ";
    }
    setOrderStatement(stmt);
    return this;
  }
  
  public QueryContext<E> setOrderField(String fieldName, OrderField.Ordering o) {
    return setOrderFields(new OrderField[] { new OrderField(fieldName, o) });
  }

  public QueryContext<E> setOrderField(String fieldName) {
    setOrderField(fieldName, OrderField.Ordering.ASCENDING);
    return this;
  }

  public QueryContext<E> bind(Object ... objects) {
    // Each element is passed to bind(Object), which Java picks over this varargs overload for a
    // single argument; ints and longs therefore arrive already boxed.
    for(Object obj : objects) bind(obj);
    return this;
  }
  
}
