/*
 * A Map whose contents are fetched and updated through a repository transaction.
 */
package ca.pelvirex.repository.util;

import ca.pelvirex.repository.Transaction;

import java.util.Map;

public interface PersistentMap<K, V> extends Map<K, V> {
  void fetch(Transaction tx);

  void update(Transaction tx);

  boolean isDirty();
}
