/*
 * Handles a match condition on one field that accepts only = or !=. A != is stored as the same
 * match operator plus a negated flag.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.throwable.NotImplementedException;
import ca.pelvirex.repository.ObjectRepositoryException;

public class ObjectFieldSpecification extends FieldSpecification
{
	private static final byte COMP_OP_MATCH = 0;
    private        boolean negated = false;
    /**
     * Used by addFieldSpecification. No operator text is read here, so value keeps the base
     * default.
     */
    public ObjectFieldSpecification( FieldMapping field )
            throws ObjectRepositoryException
    {
        super( field, COMP_OP_MATCH );
    }

	public ObjectFieldSpecification( FieldMapping field, FieldQueryParser parser )
	{
		super( field );
		// Anything other than "=" or "!=", including LIKE and the comparison symbols, throws
		// ParseException.
		String opStr = parser.parseOperator();
		if ( opStr.equals("=") )
		{
            operator = COMP_OP_MATCH;
		}
        else if ( opStr.equals("!=") )
		{
            operator = COMP_OP_MATCH;
            negated  = true;
		}
		else
		{
			throw new ParseException( "Could not parse ObjectFieldSpecification from: "+parser.text );
		}
		value = parser.parseField();
	}

    public boolean negated()
    {
        return negated;
    }

	static ObjectFieldSpecification parseObjectSpecification( FieldMapping field, FieldQueryParser parser )
	{
		throw new NotImplementedException();
	}
	
	public String toString()
	{
		// Example: field owner with value 7, when negated, prints "owner!=7".
		return fieldMapping.getName()+((negated)?"!":"")+"="+value;
	}

}
