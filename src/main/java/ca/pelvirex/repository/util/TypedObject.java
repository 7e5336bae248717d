/*
 * Names the getter/setter key under which an object's class information is stored.
 */
package ca.pelvirex.repository.util;

public interface TypedObject {
  /** Getter/Setter Key Constant */
  public static final String FIELD_CLASS_KEY = "classInfoKey";
}
