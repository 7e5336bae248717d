/*
 * Combines the fetch, update and remove callbacks into one type with no members of its own.
 */
package ca.pelvirex.repository.notify;

public interface PersistenceListener extends FetchListener, UpdateListener, RemoveListener {

}
