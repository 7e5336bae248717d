/*
 * Runtime annotation on a type whose value getTableName returns verbatim as the table name.
 */
package ca.pelvirex.repository.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface TableName {
	String value();
}
