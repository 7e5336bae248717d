/*
 * A marker that can be read at runtime on fields and types, with one int value that is -1 when
 * none is given.
 */
package ca.pelvirex.repository.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface JSQLComplete {
  int value() default -1;
}
