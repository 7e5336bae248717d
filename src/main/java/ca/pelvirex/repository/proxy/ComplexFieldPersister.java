/*
 * Proxy-facing interface that adds key delivery and dirty tracking to the persistence callbacks.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.repository.notify.PersistenceListener;

public interface ComplexFieldPersister extends PersistenceListener {
	public void onLoadFieldKey( String fieldName, Object key, Class<?> ofClass );
	public boolean isDirty(String name);
	public void setDirty(String name);
}
