package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Transaction;

/**
 * <p>Description: A Proxy Loader that stores a key and a class to load, and
 * performs lookups based on that given key at a delayed time. 
 * This is used as a proxy to objects we wish to avoid loading until we know we need them.</p>
 */
public class KeyLoader {
  /**
   * key is public and can be changed; refetch always loads with its current value.
   */
  public Object key;
  public final Class<?> ofClass;
  private Object cached;

	/**
	 * Construct the loader to use the given key to perform lookups on demand
	 * @param key
	 * @param ofClass
	 */
	public KeyLoader(Object key, Class<?> ofClass) {
		this.key = key;
		this.ofClass = ofClass;
	}

  /**
   * Will fetch the object on demand with the given key.  If the object has already been fetched
   * it is not refetched.  try refetch() for an always reload.
   * @param tx
   * @return
   * @throws NoSuchObjectException
   */
  public Object fetch(Transaction tx) throws NoSuchObjectException {
    // Only a non-null result is reused. If the last load returned null, the next fetch loads
    // again.
    if (cached!=null) return cached;
    return refetch(tx);
  }

  /**
   * Like fetch, except it will always perform a load. 
   * @param tx
   * @return
   * @throws NoSuchObjectException
   */
  public Object refetch(Transaction tx) throws NoSuchObjectException {
    // Goes through getByKeyQuery, so a non-Integer key is parsed into an Integer first, and a null
    // key throws.
    cached = JSQLQuery.getObjectByKeyQuery(ofClass, key).getObject();
    return cached;
  }

  
}
