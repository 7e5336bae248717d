/*
 * Holds one call of a Procedure together with its argument values. execute runs it by handing this
 * context, along with the transaction itself, to execProcedure on the transaction's connection.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;

public class ProcedureContext
{
	private Procedure proc;
	private Object[] values;
	
	public ProcedureContext( Procedure procedure,
	                         Object[]  values )
	{
		this.proc   = procedure;
		this.values = values;
	}
	
	public void execute( Transaction tx )
		throws ObjectRepositoryException
	{
		tx.getConnection().execProcedure( this, tx );
	}
	
	public Procedure getProcedure()
	{
		return proc;
	}
	
	public Object[] getValues()
	{
		return values;
	}

}
