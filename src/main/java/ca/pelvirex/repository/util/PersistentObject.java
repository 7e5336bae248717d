package ca.pelvirex.repository.util;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

public interface PersistentObject {
  /**
   * Name of the field that holds an object's key.
   */
  public static final String FIELD_NAME_KEY = "key";

  /**
   * Returns null when no key has been assigned.
   */
  public Object getKey();

  public void setKey(Object key);

  /**
   * True until the object has been persisted; removing a transient object does nothing and returns
   * false.
   */
  public boolean isTransient();

  /**
   * Immediately update the persitent repository.
   */
  public void update(Transaction tx) throws ObjectRepositoryException;

  /**
   * Remove this object from the persitent repository.
   *
   * @param tx Transaction to run this in.
   * @throws ObjectRepositoryException If there is an error.
   */
  public boolean remove(Transaction tx) throws ObjectRepositoryException;

  /**
   * Opens a new transaction and removes this object.
   *
   * @throws ObjectRepositoryError If there is an error.
   */
  public boolean remove() throws ObjectRepositoryError;

  /**
   * Opens a new transaction and updates using a new transaction.
   *
   * @throws ObjectRepositoryError If there is an error.
   */
  public void update() throws ObjectRepositoryError;

  /**
   * Returns the class this object should be treated as.
   */
  Class<?> getResolvedClass();
}
