/*
 * Routes each query and write to the ClassHandler for the queried class or the object's resolved
 * class. Handlers sit in a map keyed by serviced class, and lookup walks up the superclass chain,
 * so a handler registered for a base class also serves its subclasses. When no handler is found,
 * doCreateClassHandler may build one; it is initialized and cached under the exact class
 * requested, and NoSuchHandlerError is thrown otherwise. Handlers registered through
 * addClassHandler get this object's repository connection, but handlers created on demand are not
 * given it here.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCRepositoryConnection;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ObjectHandler.  This object handles most object operations required for core support of an object.  It
 * delegates jobs to class handlers that handle objects of specific classes.
 */
public class ObjectHandlerImpl implements ObjectHandler
{
	private static final Logger log = Logger.getLogger( ObjectHandlerImpl.class );
	
	/**
	 * Class handlers, keyed by the class they service.
	 */
	private final Map<Class<?>, ClassHandler> classHandlersByClass = new HashMap<Class<?>, ClassHandler>();

	/**
	 * Add a class handler.
	 * @param handler The handler.
	 */
	public void addClassHandler( ClassHandler handler )
	{
		// Only ClassHandlerImpl has a repoConn field, so other handler types are stored without a
		// connection.
		if ( handler instanceof ClassHandlerImpl )
		{
			((ClassHandlerImpl)handler).repoConn = conn;
		}
		// A later handler for the same serviced class replaces the earlier one.
		classHandlersByClass.put( handler.getServicedClass(), handler );
	}

	public void addClassHandlers( ObjectHandlerImpl handler )
	{
		// The handler instances are shared, not copied, so each one is rebound to this object's
		// connection, and the source object's entries see that change too.
		Iterator<ClassHandler> i = handler.getClassHandlers().iterator();
		while ( i.hasNext() )
		{
			addClassHandler( i.next() );
		}
	}
	
	private Collection<ClassHandler> getClassHandlers()
	{
		return classHandlersByClass.values();
	}

	protected JDBCRepositoryConnection conn;
	
	/**
	 * Initializes the handlers that this object handler handles.
	 * @throws InstantiationException If a handler can't be initialized.
	 */
	public void init( Connection conn )
		throws InstantiationException
	{
		// The first handler whose init throws ends the loop, and the handlers after it stay
		// uninitialized.
		Iterator<ClassHandler> i = classHandlersByClass.values().iterator();
		while ( i.hasNext() )
		{
			ClassHandler handler = i.next();
			handler.init( conn );
		} 
	}
	
	public ObjectHandlerImpl( JDBCRepositoryConnection conn )
	{
		this.conn = conn;
	}

	/**
	 * {@inheritDoc}
	 */
	public ClassHandler getClassHandler( Class<?> forClass, Connection conn )
		throws NoSuchHandlerError
	{
		// Example: with a handler registered only for Base, a request for Sub finds the Base
		// handler through the superclass walk and does not cache it under Sub.
		ClassHandler result = getHandlerForClass(forClass);
		
		if ( result == null )
		{
			result = createClassHandler( forClass, conn );
			if ( result == null )
			{
				throw new NoSuchHandlerError( forClass );
			}
			// Only handlers created on demand are cached under the requested class.
			classHandlersByClass.put( forClass, result );
		}

		return result;
	}
	
	protected final ClassHandler createClassHandler( Class<?> forClass, Connection conn )
	{
		ClassHandler handler = doCreateClassHandler( forClass );
		if ( handler != null )
		{
			try
			{
				handler.init( conn );
			}
			catch ( Throwable e )
			{
				log.error( "Critical error initializing classhandler: " + handler.getClass().getName(), e );
				// Any failure in a new handler's init ends the whole JVM instead of reaching the
				// caller.
				System.exit( -1 );
			}
		}
		return handler;
	}
	
	protected ClassHandler doCreateClassHandler( Class<?> forClass )
	{
		// Returns null by default, so without an override every unregistered class ends in
		// NoSuchHandlerError.
		return null;
	}

	protected ClassHandler getHandlerForClass( Class<?> forClass )
	{
		ClassHandler result = classHandlersByClass.get(forClass);
		if ( result == null )
		{
			// Interfaces and Object have no superclass, which ends the recursion with null.
			Class<?> superClass = forClass.getSuperclass();
			if ( superClass == null )
			{
				result = null;
			}
			else
			{
				result = getHandlerForClass( superClass );
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<Class<?>> getHandledClasses()
	{
		// A live view of the map's keys, so it also shows classes cached later on demand.
		return classHandlersByClass.keySet();
	}

	/**
	 * {@inheritDoc}
	 */
	public <E> E getObject( QueryContext<E> context, Connection conn )
		throws ObjectRepositoryException
	{
		ClassHandler handler = getClassHandler( context.getClassToQuery(), conn );
		E obj = handler.getObject( context, conn );
		// A null from the class handler becomes NoSuchObjectException, so this method never
		// returns null.
		if ( obj == null )
		{
			throw new NoSuchObjectException( context );
		}
		return obj;
	}

	public <E> PersistentList<E> getObjects( QueryContext<E> context, PersistentList<E> into, Connection conn )
		throws ObjectRepositoryError
	{
		ClassHandler handler = getClassHandler( context.getClassToQuery(), conn );
		return handler.getObjects( context, into, conn );
	}

	public <E> ResultIterator<E> iterator( QueryContext<E> context, Transaction tx )
		throws ObjectRepositoryException
	{
		// tx must be a JDBCTransaction; its JDBC connection is used for the handler lookup and for
		// any creation and init.
		ClassHandler handler = getClassHandler( context.getClassToQuery(), ((JDBCTransaction)tx).conn );
		return handler.iterator( context, tx );
	}

	/**
	 * {@inheritDoc}
	 */
	public void update( PersistentObject object, Connection conn )
		throws ObjectRepositoryError
	{
		// Transient or not, we'll perform save on the same instance.
		ClassHandler ch = getClassHandler( object.getResolvedClass(), conn );
		ch.update( object, conn );
	}

	/**
	 * {@inheritDoc}
	 */
	public void add( PersistentObject object, Connection conn )
		throws ObjectRepositoryError
	{
		getClassHandler( object.getResolvedClass(), conn ).add( object, conn );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean remove( PersistentObject object, Connection conn )
		throws ObjectRepositoryError
	{
		return getClassHandler( object.getResolvedClass(), conn ).remove( object, conn );
	}

	/**
	 * {@inheritDoc}
	 */
	public void recycle( PersistentObject instance )
		throws NoSuchHandlerError
	{
		// Passes a null connection, so a handler created on demand here has init called with null.
		getClassHandler( instance.getResolvedClass(), null ).recycle( instance );
	}

	public void removeAll(Class<?> c, Connection conn) throws ObjectRepositoryError {
		// Looks up or creates the handler for c and delegates the removal to it with the same
		// class and connection.
		getClassHandler(c, conn).removeAll(c, conn);
	}
	
}
