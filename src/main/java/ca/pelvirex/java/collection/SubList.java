package ca.pelvirex.java.collection;

import java.util.List;

/**
 * A list that holds one part of a larger set: where the part starts in it and how large it is.
 */
public interface SubList<E> extends List<E> {

	int getStartPos();

	int getSuperSetSize();
}
