/*
 * Builds a string comparison from a FieldQueryParser: an operator of '=' or LIKE followed by a
 * value, with any other operator raising ParseException. toString renders the field name, the
 * operator and the value.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.java.mapping.FieldMapping;

public class StringFieldSpecification extends FieldSpecification {
  public static final int COMP_OP_MATCH = 0;
  public static final int COMP_OP_LIKE  = 1;

  private String WILDCARD = "%";

  StringFieldSpecification(FieldMapping field, FieldQueryParser p) {
    super(field);

    String opStr = p.parseOperator();
    if (opStr.equals("=")) {
      operator = COMP_OP_MATCH;
      value = p.parseField();
    } else if (opStr.toUpperCase().equals("LIKE")) {
      operator = COMP_OP_LIKE;
      value = p.parseField();
    } else {
      throw new ParseException("Could not parse StringFieldSpecification from: " + p.text);
    }
  }
  
  public void setWildcard(String wildcard) {
    WILDCARD = wildcard;
  }

  public String toString() {
    String result = fieldMapping.getName();
    switch (operator) {
    case COMP_OP_LIKE:
      result += " LIKE ";
      break;
    case COMP_OP_MATCH:
    // An operator code other than LIKE renders as '='.
    default:
      result += "=";
      break;
    }
    result += value;
    return result;
  }

}
