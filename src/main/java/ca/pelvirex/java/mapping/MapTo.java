package ca.pelvirex.java.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names that a mapped class is written under.
 */
public interface MapTo {

	/** The XML element name for instances of the annotated class. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface XMLMapTo {
		String value();
	}
}
