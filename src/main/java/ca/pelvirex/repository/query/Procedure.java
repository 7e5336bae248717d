/*
 * Describes a procedure by name and parameter types; createContext pairs it with argument values
 * for one call.
 */
package ca.pelvirex.repository.query;

public class Procedure
{

	private String  name;
	private Class[] args;
	
	public Procedure( String name, Class[] args )
	{
		this.name = name;
		this.args = args;
	}
	
	public ProcedureContext createContext( Object[] values )
	{
		return new ProcedureContext( this, values );
	}
	
	public String getName( )
	{
		return name;
	}

	public Class[] getParamTypes()
	{
		return args;
	}

	
}
