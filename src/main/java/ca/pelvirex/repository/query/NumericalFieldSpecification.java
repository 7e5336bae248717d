/*
 * Parses and prints a comparison on an integer-typed field, mapping the six comparison symbols to
 * the COMP_OP codes and back.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.java.mapping.FieldMapping;

public class NumericalFieldSpecification extends FieldSpecification
{

	public static final int COMP_OP_GT   = 0;
	public static final int COMP_OP_GTE  = 1;
	public static final int COMP_OP_LT   = 2;
	public static final int COMP_OP_LTE  = 3;
	public static final int COMP_OP_EQUAL        = 4;
	public static final int COMP_OP_NOT_EQUAL    = 5;

	public NumericalFieldSpecification( FieldMapping field, FieldQueryParser parser )
	{
		// The super constructor sets OP_EQUALS; each branch below either replaces it or throws.
		super( field );
		String opStr = parser.parseOperator();
		if ( opStr.equals("=") )
		{
			operator = COMP_OP_EQUAL;
		}
		else if ( opStr.toUpperCase().equals("!=") )
		{
			operator = COMP_OP_NOT_EQUAL;
		}
		else if ( opStr.toUpperCase().equals(">=") )
		{
			operator = COMP_OP_GTE;
		}
		else if ( opStr.toUpperCase().equals("<=") )
		{
			operator = COMP_OP_LTE;
		}
		else if ( opStr.toUpperCase().equals(">") )
		{
			operator = COMP_OP_GT;
		}
		else if ( opStr.toUpperCase().equals("<") )
		{
			operator = COMP_OP_LT;
		}
		else
		{
			// LIKE, which parseOperator can return, ends here as a ParseException.
			throw new ParseException( "Could not parse NumericalFieldSpecification from: "+parser.text );
		}
		// Example: "age >= 18" gives COMP_OP_GTE and the value "18". The value stays text and is
		// not checked as a number.
		value = parser.parseField();
	}
	
	public String toString()
	{
		String opStr;
		switch ( operator )
		{
			case COMP_OP_GT:
				opStr = ">";
				break;
			case COMP_OP_GTE:
				opStr = ">=";
				break;
			case COMP_OP_LT:
				opStr = "<";
				break;
			case COMP_OP_LTE:
				opStr = "<=";
				break;
			case COMP_OP_NOT_EQUAL:
				opStr = "!=";
				break;
			// COMP_OP_EQUAL and any unknown code print as "=".
			default:
				opStr = "=";
		}
		
		return fieldMapping.getName()+" "+opStr+" "+value;
	}

}
