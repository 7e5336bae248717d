/*
 * Merges the results of several queries into one ordered stream. Each source keeps one buffered
 * value in nextVals. fetchNexts refills empty slots and closes a source once it runs dry. next
 * ranks the buffered values in a TreeMap, returns the smallest and empties its slot so the
 * following call refills it. Ordering uses the comparator when one is given, otherwise the named
 * field's value read through each query's class mapping.
 */
package ca.pelvirex.repository.basic.query;

import ca.pelvirex.repository.ResultIterator;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class CompoundResultIterator<E> implements Iterator<E> {

	private final String fieldName;
	private final JSQLClassQuery[] queries;
	private final ResultIterator<E>[] iterators;
	private final Object[] nextVals;
	
	/**
	 * Rebuilt on every next call, mapping each buffered sort key to the index of its source.
	 */
	private TreeMap<Object, Integer> sortedIndex;

	public CompoundResultIterator(List<JSQLClassQuery> queries, String fieldName) {
		this(queries, fieldName, null);
	}

	public CompoundResultIterator(List<JSQLClassQuery> queries, String fieldName, Comparator<E> comparator) {
		this.fieldName = fieldName;
		this.iterators = new ResultIterator[queries.size()];
		this.nextVals = new Object[queries.size()];
		for (int i = 0; i < queries.size(); i++) {
			this.iterators[i] = queries.get(i).createContext().getObjectIterator();
		}
		this.queries = queries.toArray(new JSQLClassQuery[0]);
		this.fetchNexts();
		if (comparator != null) {
			sortedIndex = new TreeMap<Object, Integer>((Comparator<Object>) comparator);
		} else {
			sortedIndex = new TreeMap<Object, Integer>();
		}
	}

	/**
	 * A null slot means the value was consumed or the source is closed; a null iterator marks a
	 * closed source, which is then skipped.
	 */
	private void fetchNexts() {
		for (int i = 0; i < this.iterators.length; i++) {
			if (this.nextVals[i] == null) {
				ResultIterator<E> currI = this.iterators[i];
				if (currI != null) {
					if (!currI.hasNext()) {
						currI.close();
						this.iterators[i] = null;
						this.nextVals[i] = null;
					} else {
						this.nextVals[i] = currI.next();
					}
				}
			}
		}
	}

	@Override
	public boolean hasNext() {
		this.fetchNexts();
		for (int i = 0; i < this.nextVals.length; i++) { 
			if (this.nextVals[i] != null) return true;
		}
		return false;
	}

	@Override
	public E next() {
		this.fetchNexts();
		this.sortedIndex.clear();
		for (int i = 0; i < this.nextVals.length; i++) {
			if (this.nextVals[i] != null) {
				try {
					// With a comparator the elements themselves are ordered, else their field values.
					Object key = sortedIndex.comparator() != null ? this.nextVals[i] : queries[i].getClassMapping().getFieldMapping(fieldName).get(this.nextVals[i]);
					// Equal keys overwrite, so on a tie the higher source index wins and the other
					// value stays buffered for a later call.
					this.sortedIndex.put(key, i);
				} catch (Exception e) {
					throw new RuntimeException("Error during iteration", e);
				}
			}
		}
		// Returns null rather than throwing once every source is exhausted.
		if (this.sortedIndex.isEmpty()) return null;
		Object sortKey = this.sortedIndex.keySet().iterator().next();
		int idx = this.sortedIndex.get(sortKey);
		E selected = (E) nextVals[idx];
		nextVals[idx] = null;
		return selected;
	}

	@Override
	public void remove() {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Closes the iterators still open, for a caller that stops before the end.
	 */
	public void close() {
		for (int i = 0; i < this.iterators.length; i++) {
			if (this.iterators[i] != null) {
				this.iterators[i].close();
				this.iterators[i] = null;
			}
		}
	}

}
