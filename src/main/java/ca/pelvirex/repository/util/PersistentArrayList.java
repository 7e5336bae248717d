/*
 * An ArrayList that holds one fetched window of a larger persisted result. Callers set a start
 * index, a span and an order field, then call fetch. fetch runs doFetch, which here throws
 * NotImplementedException, so a subclass must supply the query. Afterwards, whether or not doFetch
 * succeeded, fetch copies the start and order into the reported fields and resets the request to
 * start 0, span -1 and no order. The no-argument fetch opens a transaction through Repo.tx() for
 * the call.
 */
package ca.pelvirex.repository.util;

import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.query.ClassQuery;

import java.util.ArrayList;
import java.util.List;

public class PersistentArrayList<E> extends ArrayList<E> implements PersistentList<E> {
  private static final long serialVersionUID = 1L;
  /**
   * This field is final and private, so isDirty reports false unless a subclass overrides that
   * method.
   */
  private final boolean isDirty = false;
  protected int starting;
  protected int spanning;
  protected String orderField;
  protected ClassQuery.Order order;
  private int started;
  /**
   * Stays -1 until setScope or a subclass sets it.
   */
  protected int superSetSize = -1;
  private String orderedField;
  private ClassQuery.Order ordered;

  public PersistentArrayList() {
    super();
  }

  public int getSuperSetSize() {
    return superSetSize;
  }

  public int getStartPos() {
    return started;
  }

  /** Records where the fetched part starts and how many items the whole result holds. */
  public void setScope(int started, int superSetSize) {
    this.started = started;
    this.superSetSize = superSetSize;
  }

  public int fetch(Transaction tx) throws ObjectRepositoryError {
    try {
      return doFetch(tx);
    } finally {
      // The fetch parameters become the ordered-by values.
      started = starting;
      orderedField = orderField;
      ordered = order;
      // Reset the fetch parameters for the next fetch.
      starting = 0;
      spanning = -1;
      orderField = null;
      order = null;
    }
  }

  protected int doFetch(Transaction tx) {
    throw new NotImplementedException("");
  }

  public void setOrderField(String field) {
    orderField = field;
  }

  public void setOrderField(String field, ClassQuery.Order order) {
    orderField = field;
    this.order = order;
  }

  public void setSpanning(int span) {
    spanning = span;

  }

  public void setStarting(int start) {
    starting = start;
  }

  public void update(Transaction tx) throws ObjectRepositoryError {
    tx.getConnection().update(this, tx);
  }

  public boolean isDirty() {
    return isDirty;
  }

  public void initWith(List<E> array) {
    addAll(array);
  }

  public int getStarted() {
    return started;
  }

  public String getOrderedField() {
    return orderedField;
  }

  public ClassQuery.Order getOrdered() {
    return ordered;
  }

  public int fetch() throws ObjectRepositoryError {
    Transaction tx = Repo.tx();
    try {
      return fetch(tx);
    } finally {
      // The transaction is rolled back in every case, so nothing this fetch does is committed.
      tx.rollbackTransaction();
    }
  }

}
