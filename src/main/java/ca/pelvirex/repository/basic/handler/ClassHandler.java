/*
 * Declares a query handler tied to one serviced class that also takes back instances through
 * recycle.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.util.PersistentObject;

public interface ClassHandler extends QueryHandler
{
	public Class<?> getServicedClass();
	public void recycle(PersistentObject instance);
}
