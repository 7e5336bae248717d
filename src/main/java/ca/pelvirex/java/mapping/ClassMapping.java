package ca.pelvirex.java.mapping;

import java.util.Collection;

/**
 * The mapping of one class: its fields, in order.
 */
public interface ClassMapping {

	Class<?> getForClass();

	Collection<FieldMapping> getFieldMappings();

	/** The field's mapping, or null for an unknown name. */
	FieldMapping getFieldMapping(String name);
}
