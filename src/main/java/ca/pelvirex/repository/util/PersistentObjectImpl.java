package ca.pelvirex.repository.util;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.sql.schema.TableColumn;

import org.apache.log4j.Logger;

public abstract class PersistentObjectImpl implements PersistentObject, Comparable {
  private static final Logger log = Logger.getLogger(PersistentObjectImpl.class);

  @XMLIgnore
  public transient ObjectRepositoryConnection conn = null;

  @XMLIgnore
  public transient boolean recycled = false;

  /**
   * -1 marks an unassigned key, and getKey reports it as null.
   */
  @TableColumn.Identity
  @GetMethod(value = "getKey")
  @SetMethod(value = "setKey")
  @XMLNodeType("attribute")
  private Integer key;

  protected PersistentObjectImpl() {
  }

  /**
   * Returns null when no key has been assigned.
   */
  public Object getKey() {
    if (key == null)
      return null;
    // -1 is the marker that setKey stores for null or empty input.
    if (key == -1)
      return null;
    return key;
  }

  private String getKeyAsString() {
    return "" + getKey();
  }

  @Override
  public boolean equals(Object someObject) {
    // Keys decide equality: matching keys are equal, and two objects without keys are also equal.
    if (!(someObject instanceof PersistentObject))
      return false;
    PersistentObject obj = (PersistentObject) someObject;
    Object key = getKey();
    if (key != null)
      return key.equals(obj.getKey());
    if (obj.getKey() == null)
      return true;
    return false;
  }

  /**
   * Equal keys give equal hash codes; an object without a key keeps its own.
   */
  @Override
  public int hashCode() {
    Object key = getKey();
    return key != null ? key.hashCode() : super.hashCode();
  }

  public void setKey(Object key) {
    // A null or empty key is stored as -1. A String is parsed, so "42" becomes 42 and non-numeric
    // text throws NumberFormatException. Other types are rejected.
    if (key == null || "".equals(key))
      this.key = -1;
    else if (key instanceof String)
      this.key = Integer.parseInt("" + key);
    else if (key instanceof Integer)
      this.key = (Integer) key;
    else
      throw new ObjectRepositoryError("Expected Integer key");
  }

  /**
   * Immediately update the persitent repository.
   */
  public void update(Transaction tx) throws ObjectRepositoryException {
    tx.getConnection().update(this, tx);
  }

  public void update() throws ObjectRepositoryError {
    try {
      // The transaction is committed only when update succeeds; the connection goes back to the
      // pool, which rolls back what is left, either way.
      ObjectRepositoryConnection conn = Repository.takeConnection();
      Transaction tx = conn.getTransaction();
      try {
        update(tx);
        tx.commitTransaction();
      } finally {
        Repository.returnConnection(conn);
      }
    } catch (ObjectRepositoryException e) {
      throw new ObjectRepositoryError("Error updating", e);
    }
  }

  /**
   * Remove this object from the persitent repository.
   *
   * @throws ObjectRepositoryException If there is an error.
   */
  public boolean remove(Transaction tx) throws ObjectRepositoryException {
    if (isTransient())
      return false;
    return tx.getConnection().remove(this, tx);
  }

  public boolean remove() throws ObjectRepositoryError {
    // A transient object returns before any connection is taken.
    if (isTransient()) {
      log.debug("Tried to remove transient object");
      return false;
    }

    try {
      ObjectRepositoryConnection conn = Repository.takeConnection();
      Transaction tx = conn.getTransaction();
      try {
        boolean removed = remove(tx);
        tx.commitTransaction();
        return removed;
      } finally {
        Repository.returnConnection(conn);
      }
    } catch (ObjectRepositoryException e) {
      throw new ObjectRepositoryError("Error removing", e);
    }
  }

  /**
   * An object is "transient" if it has not has been yet persisted to the
   * repository.
   *
   * @return <code>true</code> if this object has not yet been persisted.
   */
  public boolean isTransient() {
    return doIsTransient();
  }

  protected boolean doIsTransient() {
    if (getKey() == null)
      return true;
    else if (getKey() instanceof Long && ((Long) getKey()) == -1)
      return true;
    return false;
  }

  // ------------------------------------------------
  // Repository lifecycle events
  // ------------------------------------------------

  /**
   * This is called just after the loading of this object from the repository.
   */
  public void repositoryAfterLoad(Transaction tx) throws ObjectRepositoryException {
    log.debug("Object loaded from repository: " + this);
  }

  /**
   * This will be called just before this object is persisted from the local VM
   * to the repository.
   */
  public void repositoryBeforePersist() {
    log.debug("Object about to be persisted: " + this);
  }

  /**
   * This will be called right after this object is persisted from the local VM
   * to the repository.
   */
  public void repositoryAfterPersist(Transaction tx) throws ObjectRepositoryException {
    log.debug("Object was just persisted: " + this);
  }

  public void repositoryBeforeTransient() {
    log.debug("Object about to become transient: " + this);
  }

  public void repositoryAfterTransient() {
    log.debug("Object just became transient: " + this);
  }

  @Override
  public String toString() {
    return getClass().getName() + " key:" + getKey() + " ";
  }

  public int compareTo(Object obj) {
    if (!(obj instanceof PersistentObject))
      return 1;
    // Keys compare as strings, so key 10 sorts before 9, and an unassigned key compares as "null".
    return ("" + getKey()).compareTo("" + ((PersistentObject) obj).getKey());
  }

  /**
   * Return the actual class this one is of.
   */
  public Class<?> getResolvedClass() {
    return getClass();
  }

}
