/*
 * An iterator over query results that is also Iterable and can be closed.
 */
package ca.pelvirex.repository;

import java.util.Iterator;

public interface ResultIterator<E> extends Iterator<E>, Iterable<E>
{
    public void close();
}
