/*
 * The contract for a list that loads one slice of persisted data. Set the start, span and order,
 * then call either fetch. Afterwards getStarted, getOrderedField and getOrdered describe the slice
 * now held, and getSuperSetSize gives the size of the whole result.
 */
package ca.pelvirex.repository.util;

import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.query.ClassQuery;

import java.util.List;

public interface PersistentList<E> extends SubList<E> {
  public int fetch(Transaction tx) throws ObjectRepositoryError;

  public void setSpanning(int itemsFetched);

  public void setStarting(int startIdx);

  public int getStarted();

  public void setOrderField(String field);

  public void setOrderField(String field, ClassQuery.Order order);

  public String getOrderedField();

  public ClassQuery.Order getOrdered();

  public int getSuperSetSize();

  public void update(Transaction tx) throws ObjectRepositoryError;

  public boolean isDirty();

  public void initWith(List<E> array);

  public int fetch() throws ObjectRepositoryError;
}
