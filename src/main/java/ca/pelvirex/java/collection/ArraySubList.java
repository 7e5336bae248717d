package ca.pelvirex.java.collection;

import java.util.ArrayList;

/**
 * An ArrayList holding the part of a larger set that starts at startPos.
 */
public class ArraySubList<E> extends ArrayList<E> implements SubList<E> {

	private static final long serialVersionUID = 1L;

	protected int startPos = 0;
	/** Where the part ends in the superset, -1 while open. */
	protected int endIndex = -1;
	private int supersetSize = -1;

	public ArraySubList() {
		super();
	}

	public ArraySubList(int startPos, int endIndex) {
		this.startPos = startPos;
		this.endIndex = endIndex;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getSuperSetSize() {
		return supersetSize;
	}

	public void setSupersetSize(int supersetSize) {
		this.supersetSize = supersetSize;
	}
}
