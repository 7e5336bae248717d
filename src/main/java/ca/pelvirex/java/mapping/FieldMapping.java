package ca.pelvirex.java.mapping;

/**
 * The mapping of one field: its name, type and how its value is read and written.
 */
public interface FieldMapping {

	String getName();

	String getType();

	boolean isCollection();

	Object get(Object src) throws IllegalArgumentException, IllegalAccessException;

	void set(Object src, Object val) throws IllegalArgumentException, IllegalAccessException;
}
