/*
 * Builds a query over one class by taking the condition tree from CompoundFieldSpecification and
 * adding a sort order. It renders both as query text and hands itself to a QueryContext for value
 * binding. The sort comes from OrderFieldSpecification entries, kept in the order they were added,
 * or from a raw statement set with setOrderStatement. The raw statement wins when both are
 * present.
 */
package ca.pelvirex.repository.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ClassQuery<E> extends CompoundFieldSpecification 
{
	public static enum Order
    {
        ASCENDING,
        DESCENDING;
    }
	private static Logger log = Logger.getLogger(ClassQuery.class);
	
	protected Class<?> forClass = null;
	
    private final List<String             > orderBys     = new ArrayList<String             >();
	private final List<OrderFieldSpecification> orderFields   = new ArrayList<OrderFieldSpecification>();
	
	private String sortStatement;

	/**
	 * Adds each given item to the inherited list in array order. They become the top-level
	 * conditions, joined by the default AND.
	 */
	ClassQuery(Class<?> classToQuery, FieldSpecificationItem[] fields )
    {
        super(classToQuery);
        this.setClass(classToQuery);
        for ( FieldSpecificationItem field : fields )
        {
            items.add( field );
        }
    }

    public ClassQuery(Class<?> classToQuery, FieldSpecificationItem field)
    {
        super(classToQuery);
        this.setClass(classToQuery);
        items.add( field );
    }

    public ClassQuery(Class<?> classToQuery,int joinOp)
    {
        super(classToQuery,joinOp);
        this.setClass(classToQuery);
    }

    public ClassQuery(Class<?> classToQuery)
    {
        super(classToQuery);
        this.setClass(classToQuery);
    }

    private void setClass(Class<?> classToQuery)
    {
        this.forClass = classToQuery;
    }

    public Class<?> getClassToQuery()
    {
        return this.forClass;
    }
    
	public OrderFieldSpecification[] getOrderFieldSpecifications()
	{
		// Copies the entries into a fresh array in insertion order, so callers cannot change the
		// list through it.
		OrderFieldSpecification[] result = new OrderFieldSpecification[orderFields.size()];
		int pos = 0;
		for ( Iterator<OrderFieldSpecification> i = orderFields.iterator(); i.hasNext(); )
		{
			result[pos++] = i.next();
		}
		return result;
	}

	public void addOrderSpecification( OrderFieldSpecification orderField )
	{
		orderFields.add( orderField );
	}
	
	/**
	 * Example: for class a.B with the condition "x = 1" and one descending entry on column x, this
	 * gives "select a.B where x = 1 ORDER BY x DESC". The where part is left out when the
	 * condition text is empty.
	 */
	public String toString()
	{
		String where = super.toString();
		return "select " +
							forClass.getName() +
							( (where!=null&&where.length()>0) ? " where " + where : "" ) +
							getOrderString();
	}

	protected String getOrderString()
	{
        if ( sortStatement != null )
        {
            return " "+sortStatement;
        }
        else 
        {
            String orderStr = "";
            if ( orderFields.isEmpty() == false )
            {
                // Entries are joined by ", " with no trailing comma, so entries name and age DESC
                // give " ORDER BY name, age DESC".
                orderStr += " ORDER BY";
                Iterator<OrderFieldSpecification> i = orderFields.iterator();
                while ( i.hasNext() )
                {
                    orderStr +=" ";
                    orderStr += i.next();
                    orderStr += (i.hasNext()?",":"");
                }
                return orderStr ;
            }
            else
            {
                return orderStr ;
            }
        }
	}
	
    public QueryContext<E> createContext()
	{
        return new QueryContext<E>(this);
	}
    
    public void setOrderStatement(String sortStatement)
    {
        // The check is case-sensitive: text that does not start with lowercase "order by" gets the
        // prefix, so "name DESC" becomes "order by name DESC".
        if ( !sortStatement.startsWith("order by") )
        {
            sortStatement = "order by "+sortStatement;
        }
        this.sortStatement = sortStatement;
    }

    /**
     * Each argument is passed to bind on the new context, in argument order.
     */
    public QueryContext<E> createContext(Object ... toBind)
    {
        QueryContext<E> ctx = createContext();
        for ( int i=0;i<toBind.length;i++)
        {
            ctx.bind(toBind[i]);
        }
        return ctx;
    }

}
