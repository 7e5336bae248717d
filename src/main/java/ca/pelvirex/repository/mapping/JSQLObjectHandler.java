/*
 * Builds class handlers for a JDBC repository connection, each backed by the JSQL mapping of its
 * class and taken from the shared JSQLMappings registry.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.basic.handler.ClassHandler;
import ca.pelvirex.repository.basic.handler.ObjectHandlerImpl;
import ca.pelvirex.repository.jdbc.JDBCRepositoryConnection;

import java.io.InvalidClassException;

public class JSQLObjectHandler extends ObjectHandlerImpl {

	// TODO create an interface for this so the runtime can't compromise it be
	// directly casting it?
	private final JSQLMappings mappings = JSQLMappings
			.getInstance();

	public JSQLObjectHandler(JDBCRepositoryConnection conn) {
		super(conn);
	}

	@Override
	protected ClassHandler doCreateClassHandler(Class<?> forClass) {
		try {
			// A class the registry rejects, such as an interface, surfaces here as an unchecked
			// ObjectRepositoryError.
			return new JSQLClassHandler(mappings.getClassMapping(forClass), conn);
		} catch (InvalidClassException e) {
			throw new ObjectRepositoryError("Invalid class: " + forClass, e);
		}
	}

}
