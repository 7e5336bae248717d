/*
 * Works as a cursor over one condition such as "age >= 18", with text holding what is still
 * unread. Callers take the field with parseField, then the operator with parseOperator, then the
 * value with parseField again. Each call trims the consumed part off text, which becomes null once
 * parseField takes the rest.
 */
package ca.pelvirex.repository.query;

import org.apache.log4j.Logger;

public class FieldQueryParser
{
	/**
	 * parseOperator takes the first entry the text starts with, so "<=" and ">=" must stay ahead
	 * of "<" and ">". Matching is case-sensitive, hence both spellings of LIKE.
	 */
	private static final String[] OPERATORS   =  {"=", "<=", ">=", ">", "<", "!=", "LIKE", "like" };			// Note: Careful with order!
	
	/**
	 * Public; callers read the unread remainder for their error messages.
	 */
	public String text;
	private String orig;
	
    private final static Logger log = Logger.getLogger(FieldQueryParser.class);
	
	private FieldQueryParser( String toParse )
	{
		text = toParse.trim();
		orig = toParse;

		log.debug( "Parsing field specification from: "+toParse );
	}
	
	/**
	 * Reads up to the earliest operator, or takes the rest when there is none. A value starting
	 * with a quote is cut to the text up to the next matching quote, and operators inside the
	 * quotes are not looked for.
	 */
	public String parseField()
	{
		String result = null;
		log.debug( "Parsing chunk from: "+text );
		
		// This is the index just past the closing quote, or 0 when the text does not start with a
		// quote or the quote is never closed. Example: for "'a=b' = x" it is 5, so the search
		// skips the = inside the quotes and finds the one at index 6. The field is then "a=b".
		int quoted = text.startsWith( "'" ) || text.startsWith( "\"" ) ? text.indexOf( text.charAt( 0 ), 1 ) + 1 : 0;
		int pos = firstIndexOfAny( text.substring( quoted ), 
								   OPERATORS );
		if ( pos != -1 )
		{
			pos += quoted;
		}
		if ( pos == -1 )
		{
			result = text;
			text = null;
		}
		else
		{
			result = text.substring( 0, 
					  				 pos ).trim();
			text = text.substring( pos );
		}
		if ( result != null )
		{
			if ( result.startsWith( "'" ) )
			{
				pos = result.indexOf( "'", 1 );
				if ( pos == -1 )
				{
					throw new ParseException( "Expected to find closing brace for "+text+" in "+orig );
				}
				result = result.substring( 1, pos );
			}
			else if ( result.startsWith( "\"" ) )
			{
				pos = result.indexOf( "\"", 1 );
				if ( pos == -1 )
				{
					throw new ParseException( "Expected to find closing brace for "+text+" in "+orig );
				}
				result = result.substring( 1, pos );
			}
			log.debug( "Parsed chunk: '"+result+"'" );
			return result;
		}
		else
		{
			throw new ParseException( "No field found." );
		}
	}
	
	public String parseOperator()
	{
		log.debug( "Parsing operator from: "+text );
		String result = null;
		
		if ( text != null )
		{
			for ( int i=0;i<OPERATORS.length;i++ )
			{
				if ( text.startsWith(OPERATORS[i]) )
				{
					result = OPERATORS[i];
					text = text.substring( OPERATORS[i].length() ).trim();
					break;
				}
			}
		}
		
		if ( result == null )
		{
			throw new ParseException( "No operator at current position: "+text+" within "+orig );
		}
		else
		{
			log.debug( "Parsed operator: '"+result+"'" );
		}
		return result;
	}

	
	public static int firstIndexOfAny( String inString, String[] ofStrings )
	{
		int result = -1;
		for ( int i=0;i<ofStrings.length;i++ )
		{
			String ofString = ofStrings[i];
			int thisPos = inString.indexOf( ofString );
			// Keeps the smallest index found. A -1 from a missing entry never replaces a found
			// index, so the result is -1 only when no entry occurs.
			if ( result == -1 || ( thisPos != -1 && thisPos < result ) )
			{
				result = thisPos;
			}
		}
		return result;
	}

	public static FieldQueryParser createParser( String toParse )
	{
		return new FieldQueryParser( toParse );
	}

	
}
