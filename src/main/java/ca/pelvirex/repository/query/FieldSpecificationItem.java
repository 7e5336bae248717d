/*
 * Marker interface with no members, shared by condition nodes, single conditions and sort entries.
 */
package ca.pelvirex.repository.query;

public interface FieldSpecificationItem
{
}
