/*
 * Holds a tree of query conditions, where each node keeps an ordered list of items joined by one
 * operator, AND by default. An item is a single field condition or a nested node.
 * parseFieldConditions builds the tree from text: it splits at the first top-level AND or OR and
 * recurses into nested nodes made with createCompoundFieldSpecification. parseFieldOrdering turns
 * a comma list into sort entries on a ClassQuery. toString writes a node back as condition text
 * and puts a node of more than one item in parentheses.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

public class CompoundFieldSpecification implements FieldSpecificationItem
{
	private static Category log = Category.getInstance(CompoundFieldSpecification.class.getName());
	
	/**
	 * These values match the positions of "AND" and "OR" in OPERATORS.
	 */
	public static final int JOIN_OP_AND = 0;
	public static final int JOIN_OP_OR  = 1;
	
	/**
	 * Protected so ClassQuery can add its constructor items directly.
	 */
	protected List<FieldSpecificationItem> items = new ArrayList<FieldSpecificationItem>();

	private int    operator = JOIN_OP_AND;
    private final Class<?> forClass;
	
	CompoundFieldSpecification( Class<?> forClass )
    {
        this.forClass = forClass;
    }
	
	CompoundFieldSpecification( Class<?> forClass, int joinOperator )
	{
        this( forClass );
		operator = joinOperator;
	}
	
	public void setJoinOperator( int op )
	{
		// Any value other than JOIN_OP_AND is logged as OR.
		log.debug( "Set join operator to: " + ( (op==JOIN_OP_AND)?"AND":"OR" ) );
		operator = op;
	}
	
	public void addFieldSpecification( FieldSpecification fieldQuery )
	{
		items.add( fieldQuery );
	}

    public void addFieldSpecification( FieldMapping objectField ) throws ObjectRepositoryException
    {
        items.add( new ObjectFieldSpecification( objectField ) );
    }

    public CompoundFieldSpecification createCompoundFieldSpecification( int joinOperator )
    {
        // The child shares this node's class and is added to this node before it is returned.
        // Conditions the caller puts into it later therefore still show up in this tree.
        CompoundFieldSpecification specs = new CompoundFieldSpecification( forClass, joinOperator );
        items.add( specs );
        log.debug( "Added new CompoundFieldSpecification" );
        return specs;
    }

    public CompoundFieldSpecification createCompoundFieldSpecification()
    {
        return createCompoundFieldSpecification( JOIN_OP_AND );
    }

	public int getOperator()
	{
		return operator;
	}
	
	public boolean isEmpty()
	{
		if ( items.size() == 0 )
		{
			return true;
		}
		return false;
	}
	
	public FieldSpecificationItem[] getItems()
	{
		// The array is a snapshot; changing it does not touch the list.
		FieldSpecificationItem[] result = new FieldSpecificationItem[items.size()];
		int pos = 0;
		for ( Iterator<FieldSpecificationItem> i = items.iterator(); i.hasNext(); )
		{
			result[pos++] = i.next();
		}
		return result;
	}

	/**
	 * Example: "name, age desc" splits at the first comma into "name" and "age desc". name gets
	 * the default ascending order; age gets descending once its direction is upper-cased to DESC.
	 * Each piece is looked up by field name in the JSQL mapping of the queried class, and the
	 * first piece is handled before the rest, so entries are added in text order.
	 */
	static void parseFieldOrdering( ClassQuery<?> query, String fieldOrdering )
	{
		try
        {
            if ( fieldOrdering.contains(",") )
            {
                int pos = fieldOrdering.indexOf(",");
                parseFieldOrdering(query,fieldOrdering.substring( 0, pos ).trim() );
                parseFieldOrdering(query,fieldOrdering.substring( pos+1 ).trim() );
            }
            else
            {
                if ( fieldOrdering.contains(" ") )
                {
                    int pos = fieldOrdering.indexOf(" ");
                    JSQLFieldMapping mapping = (JSQLFieldMapping)JSQLMappings.getInstance().
                                                getClassMapping( query.getClassToQuery() ).
                                                    getFieldMapping(fieldOrdering.substring( 0, pos ));
                    // Only the first space splits the piece, so what follows, once trimmed, must
                    // be exactly ASC or DESC in any letter case.
                    String sortStr = fieldOrdering.substring( pos+1 ).trim().toUpperCase();
                    ClassQuery.Order order;
                    if ( sortStr.equals("ASC") )
                    {
                        order = ClassQuery.Order.ASCENDING;
                    }
                    else if ( sortStr.equals("DESC") )
                    {
                        order = ClassQuery.Order.DESCENDING;
                    }
                    else
                    {
                        throw new ParseException("Unrecognized sort direction: "+sortStr);
                    }
                    query.addOrderSpecification( new OrderFieldSpecification(mapping,order) );
                }
                else
                {
                    JSQLFieldMapping mapping = (JSQLFieldMapping)JSQLMappings.getInstance().
                                                getClassMapping( query.getClassToQuery() ).
                                                    getFieldMapping(fieldOrdering);
                    query.addOrderSpecification( new OrderFieldSpecification(mapping) );
                }
            }
		}
		catch ( NoSuchFieldError e )
		{
			// Lookup failures are rethrown as the unchecked ParseException, with the cause kept.
			throw new ParseException("Error finding field",e);
		}
		catch ( InvalidClassException e )
		{
			throw new ParseException("Error finding class mapping",e);
		}
	}
	
	private final static String[] OPERATORS = { "AND", "OR" };

	
	/**
	 * Splits at the first AND or OR that has spaces on both sides and stands outside parentheses,
	 * ignoring case, and sets this compound's join operator to that word. A side wrapped in
	 * parentheses becomes a nested compound with the parentheses stripped. A right side that
	 * still holds an operator becomes a nested compound too; any other side is parsed as a single
	 * field condition.
	 */
	static void parseFieldConditions( CompoundFieldSpecification query,
                                      Class<?>                   forClass,
                                      String                     fieldQuery )
        throws ParseException
	{
		log.debug( "Parsing: "+fieldQuery );
		// Example: for "a = 1 and (b = 2 or c = 3)" the text inside the parentheses turns to
		// underscores, so only the AND is seen here.
		String upcase = outsideGroups( fieldQuery.toUpperCase() );
		String operator = firstOfAny( upcase,
								 	  OPERATORS );
		if ( operator == null )
		{
			log.debug("No operator, parsing field");
			FieldSpecification.parseFieldSpecification( query, forClass, fieldQuery );
		}
		else
		{
			log.debug( "Operator found: "+operator );
			if ( "AND".equals(operator) )
			{
				query.setJoinOperator( JOIN_OP_AND );
			}
			else
			{
				query.setJoinOperator( JOIN_OP_OR );
			}
			// The position comes from the upper-cased copy. It is valid in the original only while
			// upper-casing keeps the length. The operator is found as a word, as firstOfAny found it.
			int pos = upcase.indexOf( " "+operator+" " ) + 1;
			// In the example above, pos is 6. before becomes "a = 1", and after, which skips the
			// three letters of AND, becomes "(b = 2 or c = 3)" and is parsed as a nested node.
			String before = fieldQuery.substring( 0, pos ).trim();
			log.debug( "before: "+before );
			String after = fieldQuery.substring( pos+operator.length() ).trim();
			log.debug( "after: "+after );
			
			if ( before.startsWith("(") )
			{
				if ( before.endsWith(")") )
				{
					parseFieldConditions( query.createCompoundFieldSpecification( ), 
										  forClass, 
										  before.substring( 1, before.length()-1 ) );
				}
				else
				{
					// Only the first and last characters are checked, so a side that opens a
					// parenthesis must also end with one.
					throw new ParseException( "Expected ) to close: "+before+ " in "+fieldQuery );
				}
			}
			else
			{
				// The split was made at the first top-level operator, so an unparenthesized left
				// side holds none and is one condition.
				FieldSpecification.parseFieldSpecification( query, 
															forClass, 
															before );
			}
			if ( after.startsWith("(") )
			{
				if ( after.endsWith(")") )
				{
					parseFieldConditions( query.createCompoundFieldSpecification(), 
										  forClass, 
										  after.substring( 1, after.length()-1 ) );
				}
				else
				{
					throw new ParseException( "Expected ) to close: "+after+ " in "+fieldQuery );
				}
			}
			else if ( firstOfAny( outsideGroups( after.toUpperCase() ), OPERATORS ) != null )
			{
				parseFieldConditions( query.createCompoundFieldSpecification(), 
									  forClass, 
									  after );
			}
			else
			{
				FieldSpecification.parseFieldSpecification( query, 
															forClass, 
															after );
			}
		}
	}

	/**
	 * The text with what stands inside parentheses blanked out, so that only the operators
	 * outside them are found. The length stays the same.
	 */
	private static String outsideGroups( String text )
	{
		StringBuilder result = new StringBuilder( text );
		int depth = 0;
		// Each ')' lowers the depth before the check and each '(' raises it after. Both
		// parentheses of a top-level group therefore stay visible, and only what lies between them
		// turns to underscores.
		for ( int i=0;i<result.length();i++ )
		{
			char c = result.charAt( i );
			if ( c == ')' ) depth--;
			if ( depth > 0 ) result.setCharAt( i, '_' );
			if ( c == '(' ) depth++;
		}
		return result.toString();
	}

	public static String firstOfAny( String inString, String[] ofStrings )
	{
		// Pads each word with single spaces so only whole words between spaces match, and keeps
		// the match with the lowest index. A tie keeps the word listed first. A match at index 0
		// is not counted. Returns the word, not its position, or null when no word is found.
		int curr = -1;
		int pos  = -1;
		for ( int i=0;i<ofStrings.length;i++ )
		{
			String ofString = " "+ofStrings[i]+" ";
			int thisPos = inString.indexOf( ofString );
			if ( thisPos > 0 )
			{
				if ( pos == -1 || thisPos < pos )
				{
					pos = thisPos;
					curr = i;
				}
			}
		}
		return (curr==-1)?null:ofStrings[curr];
	}
	
	

	public String toString()
	{
		// dumpItems consumes the list it is given, so hand it a copy
		return dumpItems( new ArrayList<FieldSpecificationItem>( items ) );
	}
	
	private String dumpItems( List<FieldSpecificationItem> items )
	{
		String result = "";
		int numItems = items.size();
		if ( numItems > 0 )
		{
			// Parentheses are added only for more than one item, so a single condition prints
			// bare, as in "x = 1", while a nested node prints as "(b = 2 OR c = 3)".
			if ( numItems  > 1 )
			{
				result+="(";
			}
			result += items.remove( 0 );
			
			if ( items.size()  > 0 )
			{
				// Any operator value other than JOIN_OP_OR is written as AND.
				switch( operator )
				{
					case JOIN_OP_OR:
						result += " OR ";
						break;
						
					default:
						result += " AND ";
				}
				result += items.remove( 0 );
				if ( numItems > 1 )
				{
					result+=")";
				}
			}
		}
		return result;
	}
}
