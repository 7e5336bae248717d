/*
 * Signals that no class handler is registered for a class and none could be created; the message
 * names the class.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.ObjectRepositoryError;

public class NoSuchHandlerError extends ObjectRepositoryError
{
	
	private static final long serialVersionUID = 1L;

	public NoSuchHandlerError( Class forClass )
	{
		super( "Could not find class handler for class: " + forClass.getName() );
	}
}
