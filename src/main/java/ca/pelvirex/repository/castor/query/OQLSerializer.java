package ca.pelvirex.repository.castor.query;

import ca.pelvirex.repository.query.ClassQuery;
import ca.pelvirex.repository.query.CompoundFieldSpecification;
import ca.pelvirex.repository.query.FieldSpecification;
import ca.pelvirex.repository.query.FieldSpecificationItem;
import ca.pelvirex.repository.query.NumericalFieldSpecification;
import ca.pelvirex.repository.query.ObjectFieldSpecification;
import ca.pelvirex.repository.query.OrderFieldSpecification;
import ca.pelvirex.repository.query.StringFieldSpecification;

import org.apache.log4j.Category;

/**
 * This class converts the parameters that represent a query to a string
 * that represents that query.
 */
public class OQLSerializer {
  private static Category log = Category.getInstance(OQLSerializer.class.getName());
  private static int itemNum = 1;
  private static final String OBJ_NAME = "c";

  /**
   * Converts the given class query into a string that can be used as an
   * OQL query. One query at a time, as the parameter numbers are counted in a shared field.
   * <p>
   * ie. "SELECT c FROM className c WHERE ... ORDER BY ..."
   */
  public static synchronized String serialize(ClassQuery query) {
    String className = query.getClassToQuery().getName();
    String oql = "SELECT "+OBJ_NAME+" FROM "+className+" "+OBJ_NAME;
    if(!query.isEmpty()) {
      itemNum = 1;
      oql += " WHERE " + generateFieldContainer(query);
    }

    OrderFieldSpecification orderBys[] = query.getOrderFieldSpecifications();
    if( orderBys.length > 0 ) {      
      oql += " ORDER BY "+generateOrderBys(orderBys);
    }
    return oql;
  }

  /**
   * Converts the set of order by fields into sections of an OQL query
   * that can be used to represent them and returns it as one string.
   */
  private static String generateOrderBys(OrderFieldSpecification[] orderBys) {
    String result = "";
    OrderFieldSpecification currField = null;
    for(int i = 0; i<orderBys.length; i++) {
      currField = orderBys[i];

      result +=
          currField.getField().getName()
          +(currField.getOrdering() == ClassQuery.Order.ASCENDING ? "" : " DESC");

      if( i < orderBys.length-1 ) {
        result += ", ";
      }
    }
    return result;
  }

  /**
   * Converts the set of fields inside the provided container into sections of
   * a OQL query and returns it as one string.
   */
  private static String generateFieldContainer(
      CompoundFieldSpecification container) {
    String result = "";
    FieldSpecificationItem[] items = container.getItems();
    if(items.length > 1) {
      result += "(";
    }
    for(int i = 0; i<items.length; i++) {
      Object item = items[i];
      if(item instanceof CompoundFieldSpecification) {
        result += generateFieldContainer((CompoundFieldSpecification) item);
      } else if(item instanceof FieldSpecification) {
        result += generateFieldQuery((FieldSpecification)item);
      } else {
        log
            .error("Wtf! Found something unexpected when generating from a FieldQueryContainer (Should be a FieldQueryContainer or FieldQuery, not a "
                + item.getClass().getName() + "): " + item);
      }
      // Add conjunction for each item but the last one. //
      if(i + 1 != items.length) {
        switch(container.getOperator()) {
          case CompoundFieldSpecification.JOIN_OP_AND: {
            result += " AND ";
            break;
          }
          case CompoundFieldSpecification.JOIN_OP_OR: {
            result += " OR ";
            break;
          }
          default: {} // Do nothing
        }
      }
    }
    if(items.length > 1) {
      result += ")";
    }
    return result;
  }
  /**
   * Generates a modified clause to be used in the OQL query out
   * of each field specification.
   */
  private static String generateFieldQuery(FieldSpecification fieldSpec) {
    String result = "(";
    int operator = fieldSpec.getOperator();
    if( fieldSpec instanceof ObjectFieldSpecification) {
      if(fieldSpec.getExists() != null) {
        if(fieldSpec.getExists()) {
          result += "is_defined(";
        } else {
          result += "is_undefined(";
        }
        result += OBJ_NAME+"."+fieldSpec.getFieldMapping().getName()+") ";
      } else {
        result += OBJ_NAME+"."+fieldSpec.getFieldMapping().getName()+" ";
        if(((ObjectFieldSpecification)fieldSpec).negated()) {
          result += "!=";
        } else {
          result += "=";
        }
        result += "$"+itemNum;
        itemNum++;
      }
    } else {
      result += OBJ_NAME+"."+fieldSpec.getFieldMapping().getName()+" ";

      if(fieldSpec instanceof NumericalFieldSpecification) {
        switch(operator) {
          case NumericalFieldSpecification.COMP_OP_GT: {
            result += "> ";
            break;
          } case NumericalFieldSpecification.COMP_OP_GTE: {
            result += ">= ";
            break;
          } case NumericalFieldSpecification.COMP_OP_LT: {
            result += "< ";
            break;
          } case NumericalFieldSpecification.COMP_OP_LTE: {
            result += "<= ";
            break;
          } case NumericalFieldSpecification.COMP_OP_EQUAL: {
            result += "= ";
            break;
          }
          default: {} // Do nothing
        }
      } else {
        if(operator == StringFieldSpecification.COMP_OP_MATCH) {
          result += "= ";
        } else {
          result += "LIKE ";
        }
      }
      result += " $"+itemNum;
      itemNum++;
    }
    return result+")";
  }  
}
