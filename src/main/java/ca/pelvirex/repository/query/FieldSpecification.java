/*
 * Represents one condition on a single mapped field, compared with an operator against a value
 * held as text. parseFieldSpecification is the entry point for a condition string. It reads the
 * field name and looks up its mapping, then picks a subclass by the field's Java type. That
 * subclass reads the operator and value from the same parser before the result is added to the
 * container.
 */
package ca.pelvirex.repository.query;

import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.xml.mapping.XMLMappings;

import java.io.InvalidClassException;

import org.apache.log4j.Logger;

public abstract class FieldSpecification implements FieldSpecificationItem
{
		public static final int OP_EQUALS      = 1;
		
		FieldMapping fieldMapping = null;
		
		/**
		 * Subclasses overwrite this with their own operator codes after calling a constructor
		 * here.
		 */
		int          operator     = OP_EQUALS;
		String       value        = "$";
        /**
         * Stays null until setExists is called, giving three states: unset, true or false.
         */
        Boolean      exists       = null;

        private static Logger log = Logger.getLogger(FieldSpecification.class);
		
		public FieldSpecification( FieldMapping field, int op )
        {
			fieldMapping = field;
			operator     = op;
        }
	
		public FieldSpecification( FieldMapping fieldMapping )
		{
			this( fieldMapping, OP_EQUALS );
		}

        public FieldSpecification( FieldMapping fieldMapping, boolean mustExist )
        {
            this( fieldMapping, OP_EQUALS );
            this.setExists( mustExist );
        }

        public void setExists(boolean exists)
        {
            this.exists = new Boolean(exists);    
        }
        
        public Boolean getExists()
        {
            return exists;
        }

		public FieldMapping getFieldMapping()
		{
			return fieldMapping;
		}

		public int getOperator()
		{
			return operator;
		}
		
		/**
		 * Builds one "field op value" condition and adds it to the container. An unknown field or
		 * class mapping is logged and throws ParseException, as parser errors do, so no condition
		 * is dropped.
		 */
		static void parseFieldSpecification( CompoundFieldSpecification container,
		                                     Class<?> forClass,
		                                     String   fieldStr )
		{
			FieldQueryParser parser = FieldQueryParser.createParser( fieldStr );
			
			// This consumes the field name and leaves the parser at the operator, which the
			// subclass constructor reads next.
			String fieldName = parser.parseField();
			FieldMapping field;
			try
            {
                ClassMapping cMapping = XMLMappings.getInstance().getClassMapping(forClass);
                // The nested try keeps cMapping in scope, so a failed field lookup can log the
                // whole class mapping.
                try
                {
                    field = cMapping.getFieldMapping(fieldName);
                    if ( field == null )
                    {
                        log.error( "Could not find field: "+fieldName+" within "+forClass+" in field chunk: "+fieldStr );
                        throw new ParseException( "-- Query is invalid --: no field "+fieldName+" in "+forClass );
                    }
                }
                catch (NoSuchFieldError e)
                {
                    log.error( "Could not find field: "+fieldName+" within "+forClass+" in field chunk: "+fieldStr );
					log.info( "ClassMapping:\n"+cMapping );
                    throw new ParseException( "-- Query is invalid --: no field "+fieldName+" in "+forClass, e );
                }
            }
            catch (InvalidClassException e)
            {
                log.error
					(
						"Could not find mapping for class "+forClass.getName()+" for validation of field chunk: "+fieldStr+": "+e.getMessage()
							, e
					);
                throw new ParseException( "-- Query is invalid --: no mapping for "+forClass.getName(), e );
            }
			
			FieldSpecification spec;
			// String fields go to StringFieldSpecification, and Long, Short, Integer and Byte
			// fields to NumericalFieldSpecification. Any other type, such as Double or Boolean,
			// goes to ObjectFieldSpecification, which accepts only = and !=.
			if ( field.getType().equals( String.class ) )
			{
				spec = new StringFieldSpecification( field, parser);
			}
			else if (    field.getType().equals( Long    .class )
					     || field.getType().equals( Short   .class )
					     || field.getType().equals( Integer .class )
					     || field.getType().equals( Byte    .class ) )
			{
				spec = new NumericalFieldSpecification( field, parser);
			}
			else
			{
				spec = new ObjectFieldSpecification( field, parser);
			}
			if ( log.isDebugEnabled() )
			{
				log.debug( "Added "+spec.getClass().getName()+": "+spec );
			}
			// Reached only after a subclass has read a full condition. A failure at any earlier
			// step throws before the container changes.
			container.addFieldSpecification( spec );
		}
		
		public String toString()
		{
			return getClass().getName() + 
			       " field:" + fieldMapping.getName() + 
			       " value:" + value + 
			       " operator: " + operator;
		}

}
