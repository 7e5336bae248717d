package ca.pelvirex.repository.serializing;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

/**
 * Interface describing a file where all of the mutable objects are stored.
 */
public interface SerializingDB {
	
	/**
	 * Returns the name of the file where the extent for this class is stored.
	 * 
	 * @return file where the extent for this class is stored
	 */
	public String getFileName();

    /**
     * Replaces the in-memory contents with what the file holds.
     */
    public void reReadFile() throws ObjectRepositoryException;

    /**
     * Writes the in-memory contents to the file.
     */
    public void flush() throws ObjectRepositoryException;

    public void remove(PersistentObject obj) throws ObjectRepositoryException;

    public void add(PersistentObject obj) throws ObjectRepositoryException;
	
    /**
     * Fills the given target with the matches and returns that same list.
     */
    public <E> PersistentList<E> executeQuery(QueryContext<E> query, PersistentList<E> target) throws ObjectRepositoryError;
}
