/*
 * Marker interface with no members; the dialect chooses its handling from the concrete class that
 * implements it.
 */
package ca.pelvirex.sql.schema;

public interface SchemaObject {

}
