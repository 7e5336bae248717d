/*
 * Builds a SQL select string from parts gathered by chained calls: result columns, table and alias
 * pairs, where constraints and order-by fields are kept in lists until toString or getSQL joins
 * them in that order. A base string given to the constructor replaces the leading "select".
 * Constraints are plain strings or nested groups, which Constraint renders in parentheses.
 * Rendering leaves the lists as they are, so later calls add to the same query.
 */
package ca.pelvirex.repository.basic.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SQLQueryBuilder {

  public enum Operator {
    OR, 
    AND
  }
 
  /**
   * Holds either a plain constraint string or a list of child constraints, plus the operator used
   * when joining it to its neighbours.
   */
  public static class Constraint {
    public Operator operator;
    private String constraint;
    private List<Constraint> contained = null;
    
    public Constraint(String constraint, Operator conjunction) {
      this.constraint = constraint;
      this.operator = conjunction;
    }
    
    public Constraint(List<Constraint> contained, Operator conjunction) {
      this.contained = contained;
      this.operator = conjunction;
    }
    
    public String getConstraint() {
      // For a group built from an empty list the plain string is null, so toString skips that
      // group.
      if(contained == null || contained.isEmpty()) {
        return constraint;
      } else if(contained.size() > 1) {
        String result = "(";
        for(Iterator<Constraint> i = contained.iterator(); i.hasNext(); ) {
          Constraint c = i.next();
          result += c.getConstraint();
          if(i.hasNext()) {
            // Inside a group the joining word comes from the child before it, and the added space
            // gives e.g. "(a=1  or b=2)".
            result += " " + ((c.operator == Operator.OR) ? " or " : " and ");
          }
        }
        result += ")";
        return result;
      } else {
        // A single child is returned without extra parentheses.
        return contained.get(0).getConstraint();
      }
    }
  }
  
  private String base;
  private List<String> tables = new ArrayList<String>();
  private List<Constraint> constraints = new ArrayList<Constraint>();
  private List<String> results = new ArrayList<String>();
  private List<String> orderBys = new ArrayList<String>();
  
  public SQLQueryBuilder() {}
  
  public SQLQueryBuilder(String base) {
    this.base = base;
  }
  
  public SQLQueryBuilder addResult(String result) {
    this.results.add(result);
    return this;
  }
  
  public SQLQueryBuilder addTable(String table, String abbrv) {
    // For example, addTable("users", "u") stores "users u".
    this.tables.add(table + " " + abbrv);
    return this;
  }
  
  public SQLQueryBuilder addConstraint(String constraint, Operator conjunction) {
    this.constraints.add(new Constraint(constraint, conjunction));
    return this;
  }
  
  public String getSQL() {
    return toString();
  }
  
  public String toString() {
    StringBuffer sql = new StringBuffer();
    if(base != null) {
      sql.append(base);
    } else {
      sql.append("select");
    }
    if(results.size() > 0) {
      for(Iterator<String> i = results.iterator(); i.hasNext(); ) {
        sql.append(" " + i.next());
        if(i.hasNext()) {
          sql.append(",");
        }
      }
    }
    
    if(tables.size() > 0) {
      // Each table also gets a leading space, so this yields e.g. "select id from  users u".
      sql.append(" from ");
    }
    if(tables.size() > 0) {
      for(Iterator<String> i = tables.iterator(); i.hasNext(); ) { 
        sql.append(" "+i.next());
        if(i.hasNext()) {
          sql.append(",");
        }
      }
    }
    if(constraints.size() > 0) {
      sql.append(" where ");
      int count = 0;
      for(int i = 0; i<constraints.size(); i++) {
        Constraint curr = constraints.get(i);
        
        // Null constraints are skipped and not counted, so the first rendered one never gets a
        // leading conjunction.
        if(curr.getConstraint() != null) {
          if(count > 0) {
            // The conjunction before a constraint is taken from that
            // constraint's own operator.
            sql.append(curr.operator == Operator.AND ? " and ": " or ");
          }
          // For example, "a=1" with AND then "b=2" with OR gives " where (a=1) or (b=2)".
          sql.append("("+curr.getConstraint()+")");
          count++;
          
        }
      }
    }
    if(!orderBys.isEmpty()) {
    	sql.append(" order by ");
    	for(Iterator<String> i = orderBys.iterator(); i.hasNext(); ) {
    		sql.append(i.next());
    		if(i.hasNext()) {
    			sql.append(", ");
    		}
    	}
    }
    return sql.toString();
  }

  public void addConstraint(String constraint) {
    // The default conjunction is AND.
    this.addConstraint(constraint, Operator.AND);
  }

  public void addOrderBy(String field, String order) {
  	// A null order adds no direction, so addOrderBy("name", null) stores "name".
  	orderBys.add(field+(order != null ? " "+order : ""));
  }

  /**
   * prefixOperator joins the whole group to earlier constraints, innerOperator joins the strings
   * inside it.
   */
  public void addConstraints(Operator prefixOperator, List<String> constraintStrs, Operator innerOperator) {
    List<Constraint> constraints = new ArrayList<Constraint>();
    for(Iterator<String> i = constraintStrs.iterator(); i.hasNext(); ) {
      constraints.add(new Constraint(i.next(), innerOperator));
    }
    this.constraints.add(new Constraint(constraints, prefixOperator));
  }

}
