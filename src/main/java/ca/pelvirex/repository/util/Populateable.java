package ca.pelvirex.repository.util;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

/**
 * A single-method contract for objects that fill themselves from a given transaction.
 */
public interface Populateable {
  void populate(Transaction tx) throws ObjectRepositoryException;
}
