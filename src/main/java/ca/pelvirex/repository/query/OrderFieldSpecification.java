/*
 * Holds one sort entry: a mapped column and a direction, ascending unless set otherwise.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;

public class OrderFieldSpecification implements FieldSpecificationItem
{

	ClassQuery.Order order = ClassQuery.Order.ASCENDING;

    private JSQLFieldMapping field;
	
	public OrderFieldSpecification(JSQLFieldMapping field )
	{
			this.field = field;
	}

    public OrderFieldSpecification(JSQLFieldMapping mapping, ClassQuery.Order order)
    {
        this( mapping );
        setOrdering( order );
    }

    public FieldMapping getField()
    {
        return field;
    }
	
	public void setOrdering( ClassQuery.Order ordering )
	{
		this.order = ordering;
	}

	public ClassQuery.Order getOrdering()
	{
		return order;
	}
	
	public String toString()
	{
		// Only descending adds a suffix. A column named age prints "age DESC" when descending and
		// the bare name otherwise, which SQL sorts ascending by default.
		return field.column.name + (((this.order == ClassQuery.Order.DESCENDING)?" DESC":""));
	}
}
