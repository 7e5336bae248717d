/*
 * Dispatching query handler that reports the classes it handles, finds or creates the class
 * handler for a class, and forwards recycled instances.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.util.Collection;

public interface ObjectHandler extends QueryHandler
{
	public Collection<Class<?>> getHandledClasses();
	public void recycle( PersistentObject instance )
		throws NoSuchHandlerError;
	public ClassHandler getClassHandler( Class<?> forClass, Connection conn )
		throws NoSuchHandlerError;
}
