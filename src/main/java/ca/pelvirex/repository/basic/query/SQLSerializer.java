package ca.pelvirex.repository.basic.query;

import ca.pelvirex.repository.basic.handler.PreparedStatementObjectHandler;
import ca.pelvirex.repository.query.CompoundFieldSpecification;
import ca.pelvirex.repository.query.FieldSpecification;
import ca.pelvirex.repository.query.FieldSpecificationItem;
import ca.pelvirex.repository.query.NumericalFieldSpecification;
import ca.pelvirex.repository.query.ObjectFieldSpecification;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.query.StringFieldSpecification;

import java.sql.SQLException;
import java.util.Arrays;

import org.apache.log4j.Category;

/**
 * This class converts the parameters that represent a query to a string
 * that represents that query.
 */
public class SQLSerializer {
  private static Category log = Category.getInstance(SQLSerializer.class.getName());
  private static int itemNum = 1;
  private static final String OBJ_NAME = "c";
  
  /**
   * Takes in the resource it is querying through and the parameters
   * of that query and generates a string that represents the query.
   * 
   * @param resourceName the table to select from
   * @param context the query and its parameter values
   * @return the SQL query string
   * @throws SQLException
   */
  public static final String serialize(String resourceName, QueryContext context) throws SQLException {
    String sql = "select * from " + resourceName;
    if(context.hasParameters()) {
      sql += " where " + serializeParams(context.getQuery(), context.getParameters());
    }
    return sql;
  }
  
  /**
   * Takes in the given field specifications and their values and translates them
   * into their query string counterparts.
   * 
   * @param fieldSpecItems the field specifications
   * @param values the values for the field specifications
   * @return the fully translated parameter list.
   */
  private static String serializeParams(CompoundFieldSpecification fieldSpecItems, Object[] values) throws SQLException {
    return serializeParams(fieldSpecItems, values, 0);
  }
  
  /**
   * Takes in the given field specifications and their values and translates them
   * into their query string counterparts.
   * 
   * @param container the field specifications
   * @param values the values for the field specifications
   * @param valuePos the position of the first value to use
   * @return the fully translated parameter list.
   */
  private static String serializeParams(CompoundFieldSpecification container, Object[] values, int valuePos) throws SQLException {
    String sql = "";
    FieldSpecificationItem[] fields = container.getItems();
    // Ensure that the fields and values match: a nested group takes one value per field in it.
    if(countValues(container) + valuePos != values.length) {
      String fieldStr = "";
      for(int i=0;i<fields.length;i++) {
        fieldStr += fields[i];
        if(i+1 < fields.length) {
          fieldStr += ",";
        }
      }
      String valuesStr = "";
      for(int i=0;i<values.length;i++) {
        valuesStr += values[i];
        if(i+1 < values.length) {
          valuesStr += ",";
        }
      }
      log.error("Error in query: Must have a matching number of values and fields: \n" +
                "\tfields: "+fieldStr+ "\n" +
                "\tvalues: "+valuesStr);
      throw new SQLException("Error in query: Must have a matching number of values and fields.  See log for details.");
    }
    for(int i=0; i<fields.length; ) {
      FieldSpecificationItem item = fields[i++];
      if( item instanceof CompoundFieldSpecification ) {
        // The group gets its own values, and the fields after it the ones that follow.
        int count = countValues((CompoundFieldSpecification) item);
        sql += "(" + serializeParams((CompoundFieldSpecification) item, Arrays.copyOfRange(values, valuePos, valuePos + count), 0) + ")";
        valuePos += count;
      } else if( item instanceof FieldSpecification ) {
        FieldSpecification spec = (FieldSpecification) item;
        if( spec.getExists() != null ) {
          sql += " " + spec.getFieldMapping().getName() + " is " + ( spec.getExists().booleanValue() ? "not  " : "" ) + "NULL";
        } else {
          sql += serializeParams(spec, values[valuePos++]); 
        }
      }
      if(i < fields.length) {
        // JOIN_OP_AND joins with "and", anything else with "or".
        if(container.getOperator() == CompoundFieldSpecification.JOIN_OP_AND) {
          sql += " and ";
        } else {
          sql += " or ";
        }
      }
    }
    return sql;
  }
  
  /**
   * The number of values a container's fields take, those of its nested groups included.
   */
  private static int countValues(CompoundFieldSpecification container) {
    int count = 0;
    for(FieldSpecificationItem item : container.getItems()) {
      count += item instanceof CompoundFieldSpecification ? countValues((CompoundFieldSpecification) item) : 1;
    }
    return count;
  }

  /**
   * Takes in the given field specification and its value and translates them into 
   * their query string counterpart.
   * 
   * @param fieldSpec the field specification
   * @param value the value for the field specification
   * @return the fully translated parameter.
   */
  private static String serializeParams(FieldSpecification fieldSpec, Object value) throws SQLException {
    String fieldName = fieldSpec.getFieldMapping().getName();
    fieldName = PreparedStatementObjectHandler.replacedReservedIn(fieldName.toUpperCase());
    
    String upName = fieldName.toUpperCase();

    if( upName.equals("KEY") ) {
      log.debug("Mapping key to id");
      fieldName = "id";
    } else if( upName.endsWith("KEY") ) {
      String newName = fieldName.substring(0, fieldName.length()-3)+"_id";
      log.debug("Mapping "+fieldName+" to "+newName);
      fieldName = newName;
    }
    
    String sql = fieldName;
    if(fieldSpec instanceof NumericalFieldSpecification) {
      if(fieldSpec.getOperator() == NumericalFieldSpecification.COMP_OP_EQUAL) {
        sql += "=";
      } else if(fieldSpec.getOperator() == NumericalFieldSpecification.COMP_OP_GT) {
        sql += ">";
      } else if(fieldSpec.getOperator() == NumericalFieldSpecification.COMP_OP_GTE) {
        sql += ">=";
      } else if(fieldSpec.getOperator() == NumericalFieldSpecification.COMP_OP_LT) {
        sql += "<";
      } else if(fieldSpec.getOperator() == NumericalFieldSpecification.COMP_OP_LTE) {
        sql += "<=";
      }
      if(value instanceof Number) {
        sql += value;
      } else {
        sql += "'"+escape(value)+"'";
      }
    } else if(fieldSpec instanceof ObjectFieldSpecification) {
      ObjectFieldSpecification objectSpec = (ObjectFieldSpecification)fieldSpec;
      if(objectSpec.negated()) {
        sql += "!="; 
      } else {
        sql += "="; 
      }
      if(value.getClass().isPrimitive()) {
        sql += value;
      } else {
        sql += "'"+escape(value)+"'";
      }
    } else if(fieldSpec instanceof StringFieldSpecification) {
        // A like operator matches the value anywhere in the field.
        if(fieldSpec.getOperator() == StringFieldSpecification.COMP_OP_LIKE) {
          sql += " like '%" + escape(value) + "%'";
        } else if(fieldSpec.getOperator() == StringFieldSpecification.COMP_OP_MATCH)   {
          sql += "=";
          if(value instanceof Integer) {
            sql += value;
          } else {
            sql += "'"+escape(value)+"'";
          }
        } else {
          throw new SQLException("Unknown string operator: "+fieldSpec.getOperator());
        }
    } else {
      throw new SQLException("Unknown field query type: "+fieldSpec.getClass().getName());
    }
    log.debug("Mapped: "+sql);
    
    return sql;
  }

  /**
   * Doubles single quotes so the value stays inside its SQL string literal.
   */
  private static String escape(Object value) {
    return String.valueOf(value).replace("'", "''");
  }
}
