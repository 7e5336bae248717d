/*
 * Unchecked, so the parsers can throw it through calls that do not declare it.
 */
package ca.pelvirex.repository.query;

public class ParseException extends RuntimeException
{
    public ParseException( String message )
    {
        super( message );
    }

	public ParseException(String message, Throwable cause) {
		super( message, cause );
	}
}
