/*
 * Abstract JDBC handler for one serviced class. Reads run either a JSQLClassQuery or SQL that
 * SQLSerializer builds from the query resource name and the context. Each row becomes an object
 * through createObject and the subclass's populateObjectFrom, and fetch hooks fire both on the
 * repository and on objects that implement PersistenceListener. Writes go through add, update and
 * remove, which hand the SQL work to the subclass's doAdd, doUpdate and doRemove; add and update
 * then commit the connection. The public repoConn field must be set before getObject or getObjects
 * runs, because both build their transaction and find the repository through it.
 */
package ca.pelvirex.repository.basic.handler;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.ClassUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.ObjectRepositoryImpl;
import ca.pelvirex.repository.Repository;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.basic.query.SQLSerializer;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.JDBCRepositoryConnection;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.notify.PersistenceListener;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.PersistentArrayList;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.repository.util.PersistentObjectImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

/**
 * Base class for implementing classhandlers.
 */
public abstract class ClassHandlerImpl implements ClassHandler
{
	/**
	 * Set only by the three-argument constructor; getKeyField throws and getKey returns null while
	 * it stays null.
	 */
	private String keyFieldName = null;
	/**
	 * The class we're currently servicing.
	 */
	protected Class<?> servicedClass;
	
	static final Logger log = Logger.getLogger(ClassHandlerImpl.class);
	
	/**
	 * Returned by getQueryResourceName for every class and fed to SQLSerializer when the query is
	 * not a JSQLClassQuery.
	 */
	protected String queryResourceName;
	
	/**
	 * Leaves servicedClass and queryResourceName null, so getServicedClass returns null until a
	 * subclass assigns the protected fields.
	 */
	public ClassHandlerImpl()
	{
		
	}
	
	/**
	 * Construct.  Every subclass should get an instance (or something) of the class it was designed for.
	 * @param servicedClass the class being serviced.
	 * @param queryResourceName the query resource name.
	 */
	public ClassHandlerImpl( Class<?> servicedClass,  String queryResourceName)
	{
		this.servicedClass = servicedClass;
		this.queryResourceName = queryResourceName;
		
	}
	
	public ClassHandlerImpl( Class<?> servicedClass,  String queryResourceName, String keyName )
	{
		this( servicedClass, queryResourceName );
		this.keyFieldName = keyName;
	}
	
	/**
	 * Filled through addFieldMapping; a second mapping for the same field name replaces the
	 * earlier column.
	 */
	private final Map<String,String> tableColumnsByFieldName = new HashMap<String,String>();
	
	protected void addFieldMapping( String fieldName, String columnName )
	{
		tableColumnsByFieldName.put( fieldName, columnName );
	}
	
	private final Collection<FieldMapping> objectsFields = null;
	
	public Class<?> getServicedClass()
	{
		return servicedClass;
	}
	
	/**
	 * Key-dependent operations in subclasses call this, so a handler built without a key name
	 * fails with an SQLException that names the serviced class.
	 */
	protected String getKeyField()
		throws SQLException
	{
		if ( keyFieldName == null )
		{
			throw new SQLException( "No key field has been specified for the object: " + servicedClass.getName() +
				", and operations relying on a key are not applicable.  Those operations need to be overridden " +
				"to be non-key dependant.");
		}
		return keyFieldName;
	}

	/**
	 * Does nothing by default; ObjectHandlerImpl calls it on registered handlers in its own init
	 * and on each handler it creates on demand.
	 */
	public void init(Connection conn) throws InstantiationException
	{
		
	}
	
	/**
	 * This method should be called when you wish to force an object to be added to the database, even if
	 * it already exists.
	 * @param pObj
	 * @throws ObjectRepositoryError
	 */
	public void add( PersistentObject pObj, Connection conn )
		throws ObjectRepositoryError
	{
		if ( log.isDebugEnabled() )
		{
			log.debug( "Performing forced add of: " + pObj + " (" + pObj.getResolvedClass().getName() + ")");
		}
		try
		{
			// The subclass writes first and the commit follows only if doAdd returns normally; a
			// failing doAdd leaves the connection uncommitted.
			doAdd( conn, pObj );
			conn.commit();
		}
		catch ( SQLException e )
		{
			// The verb is picked from the object's transient flag at the moment of failure.
			throw getORE( "Error " + ( pObj.isTransient() ? "adding" : "updating" ) + ": " + pObj.getResolvedClass().getName(), e );
		}
	}
	
	/**
	 * Typically, this is called from {@see ObjectHandlerImpl.update( PersistentObject, Connection)}.
	 * 
	 */
	public void update( PersistentObject object, Connection conn )
		throws ObjectRepositoryError
	{
		// Checked before the debug line, which dereferences the object.
		if ( object == null )
		{
			throw new ObjectRepositoryError("Tried to update a null object.");
		}
		if ( log.isDebugEnabled() )
		{
			log.debug( "Performing " + ( object.isTransient() ? "add" : "update" ) + " of: " + object.getKey() + " (" + object.getResolvedClass().getName() + ")" );
		}
		try
		{
			// Transient objects go through add, which commits on its own and turns its
			// SQLExceptions into ObjectRepositoryError, so the catch below only sees failures from
			// doUpdate or the commit.
			if ( object.isTransient() )
			{
				add( object, conn );
			}
			else
			{
				doUpdate( conn, object );
				conn.commit();
			}
		}
		catch ( SQLException e )
		{ 
			log.warn( "SQLException " +
				( object.isTransient() ? "adding" : "updating" ) + " " + object + " (" + object.getResolvedClass().getName() + ")");
			throw getORE( "Error " + ( object.isTransient() ? "adding" : "updating" ) + ": " + object, e );
		}
	}

	/**
	 * Default refuses the link and puts the signature to override into the exception message,
	 * built by ClassUtil.
	 */
	protected void addLinkedObject( PersistentObject obj, FieldMapping currField, Connection conn )
		throws ObjectRepositoryException
	{
		throw new ObjectRepositoryException( "Unable to add linked object: " + obj +
			" as specified for field: " + currField.getName() +
			".  Developer, please implement " +
			ClassUtil.createMethodSignature( getClass(), "addLinkedObject",
				new Class[] { PersistentObject.class, FieldMapping.class, Connection.class } ) );
	}

	/**
	 * Subclasses perform only the SQL; update commits after this returns.
	 */
	protected abstract void doUpdate( Connection conn, PersistentObject object ) throws SQLException, ObjectRepositoryError;
	
	/**
	 * Subclasses perform only the SQL; add commits after this returns.
	 */
	protected abstract void doAdd( Connection conn, PersistentObject object ) throws SQLException, ObjectRepositoryError;
	
	
	/**
	 * Builds at most one object from the first row; later rows are ignored, and null is returned
	 * when no row matches or population fails.
	 */
	public PersistentObject getObject( QueryContext context, Connection conn )
		throws ObjectRepositoryException
	{

		// Create an empty, transient instance and pre-populate it.
		PersistentObject result = null;
		try
		{
			ResultSet rs;
			if ( context.getQuery() instanceof JSQLClassQuery )
			{
				rs = ((JSQLClassQuery)context.getQuery()).execute( conn );
			}
			else
			{
				rs = execQuerySQL( conn, SQLSerializer.serialize( getQueryResourceName(context.getClassToQuery()), context ) );
			}
			
			// Wraps repoConn together with the passed JDBC connection and hands it to every hook
			// below, so repoConn must already be set.
			JDBCTransaction tx = new JDBCTransaction( repoConn, conn );
			if ( rs.next() )
			{
				result = createObject( context.getClassToQuery(), rs );
				// The repository's hook may return a different object, which replaces result from
				// here on.
				result = ((ObjectRepositoryImpl)repoConn.getRepository()).triggerBeforeFetch( result, tx );
				if ( result instanceof PersistenceListener )
				{
					((PersistenceListener)result).onBeforeFetch( tx );
				}
				// A failed population clears result, so the after-fetch hooks and afterPopulate
				// are skipped.
				if ( ! populateObjectFrom( result, rs ) )
				{
					log.warn( "Something went wrong during object population, not returning.");
					result = null;
				}
			}
			// Closed before the after-fetch hooks run, so those hooks cannot read from the row.
			rs.close();

			if ( result != null )
			{
				if ( result instanceof PersistenceListener )
				{
					((PersistenceListener)result).onAfterFetch( tx );
				}
				result = ((ObjectRepositoryImpl)repoConn.getRepository()).triggerAfterFetch( result, tx );
				// Receives the same transaction as the fetch hooks; getObjects passes null here
				// instead.
				afterPopulate( result, tx );
			}
		}
		catch ( SQLException e )
		{
			// Matches the Firebird error code named in the message and rethrows it with a hint
			// about blob fields instead of the generic wrapper.
			if ( e.getMessage().contains("335544384")  )
			{	
				throw new ObjectRepositoryError( "Firebird Error 335544384.\n" +
						"  problem: Tried to query on blob field.\n" +
						"  solution: Add @StringLength to string field.\n" +
						"  context: " + context,
						e
);
			}
			log.error( "Cause:", e);
			throw getORE( "Error when getting object from context: " + context, e );
		}
		return result;
	}
	
	/**
	 * Leaves the result set open and hands it to ResultSetIterator, which reads it lazily; tx must
	 * be a JDBCTransaction or the cast fails.
	 */
	public ResultIterator<? extends PersistentObject> iterator( QueryContext context, Transaction tx )
		throws ObjectRepositoryException
	{
		Connection conn = ((JDBCTransaction)tx).conn;
		try
		{
			ResultSet rs;
			if ( context.getQuery() instanceof JSQLClassQuery )
			{
				rs = ((JSQLClassQuery)context.getQuery()).execute( conn );
			}
			else
			{
				rs = execQuerySQL( conn, SQLSerializer.serialize( getQueryResourceName(context.getClassToQuery()), context ) );
			}
			ResultSetIterator<PersistentObject> iter = new ResultSetIterator( this, context.getClassToQuery(), rs );
			iter.setTransaction( tx );
			return iter;
		}
		catch ( SQLException e )
		{
			if ( e.getMessage().contains("335544384")  )
			{	
				throw new ObjectRepositoryError(
						"Firebird Error 335544384.\n" +
						"  problem: Tried to query on blob field.\n" +
						"  solution: Add @StringLength to string field.\n" +
						"  context: " + context,
						e
						);
			}
			log.error( "Cause:", e);
			throw getORE( "Error when getting object from context: " + context, e );
		}
	}
	
	/**
	 * Ignores forClass; subclasses can override it to give each queried class its own resource
	 * name.
	 */
	protected String getQueryResourceName( Class<?> forClass )
	{
		return queryResourceName;
	}
	
	/**
	 * Appends to into when given, which must then be a PersistentArrayList, or else to a new list;
	 * rows are filtered by the context's start index and span.
	 */
	public <E> PersistentList<E> getObjects( QueryContext<E> context, PersistentList<E> into, Connection sqlConn )
		throws ObjectRepositoryError
	{
		PersistentArrayList results;
		
		if ( into == null )
		{
			results = new PersistentArrayList<E>();
		}
		else
		{
			results = (PersistentArrayList)into;
		}
		try
		{
			String sql = null;
			PreparedStatement stmt = null;
			
			if ( context.getQuery() instanceof JSQLClassQuery )
			{
				JSQLClassQuery<?> query = (JSQLClassQuery<?>)context.getQuery();
				// A JSQLClassQuery may supply a prepared statement; when it returns null, its SQL
				// text runs as a plain statement.
				stmt = query.getStatement( sqlConn );
				if ( stmt == null )
				{
					sql = query.getSQL();
					log.debug( "Using canned sql: " + sql );
				}
			}
			else
			{
				sql = SQLSerializer.serialize( getQueryResourceName(context.getClassToQuery()), context );
				log.debug( "Generated sql: " + sql);
			}
			
			ResultSet rs;
			if ( stmt != null )
			{
				// The statement closes with its result set, below.
				stmt.closeOnCompletion();
				rs = stmt.executeQuery();
			}
			else
			{
				rs = execQuerySQL( sqlConn, sql );
			}
			List<PersistentObject> populated = new ArrayList<PersistentObject>();
			try
			{
				JDBCTransaction tx = new JDBCTransaction( repoConn, sqlConn );
				// Both counters advance for every row read, whether it is kept, skipped or fails
				// to populate.
				int currPos = 0, total = 0;
				while ( rs.next() )
				{
					// Example: start index 10, span 5, empty list, 30 rows: rows 0 to 9 are
					// skipped, rows 10 to 14 are added, the remaining rows are read but not built,
					// and total ends at 30. The span is checked against the whole list, so items
					// already in into count toward it, and rows that fail to populate do not.
					if ( ( context.getStartIndex() == 0 || currPos >= context.getStartIndex() ) && ( context.getSpanning() == -1 || results.size() < context.getSpanning() ) )
					{
						PersistentObject obj;
						obj = createObject( context.getClassToQuery(), rs );
						if ( rs.isClosed() ) log.debug("break");
						obj = ((ObjectRepositoryImpl)repoConn.getRepository()).triggerBeforeFetch( obj, tx );
						
						if ( obj instanceof PersistenceListener )
						{
							((PersistenceListener)obj).onBeforeFetch(tx);
						}
						
						if ( populateObjectFrom( obj, rs ) )
						{
							if ( rs.isClosed() ) log.debug("break");
							// Gives plain implementations the handler's repository connection;
							// other PersistentObject types are not touched.
							if ( obj instanceof PersistentObjectImpl )
							{
								((PersistentObjectImpl)obj).conn = repoConn;
							}
							if ( obj instanceof PersistenceListener )
							{
								((PersistenceListener)obj).onAfterFetch(tx);
							}
							obj = ((ObjectRepositoryImpl)repoConn.getRepository()).triggerAfterFetch( obj, tx );

							results.add((E)obj);
							// Kept apart from results so that afterPopulate runs only for objects
							// built in this call and not for items that were already in into.
							populated.add( obj );
						}
						else
						{
							log.warn( "Something went wrong during object population.  Not returning.  See log." );
						}
					}
					currPos++;
					total++;
					// A result set closed during the loop ends the read early, and total then
					// counts only the rows seen so far.
					if ( rs.isClosed() )
					{
						log.warn( "rs was closed!" );
						break;
					}
				}
				// Receives the start index and the number of rows read, not the number kept.
				results.setScope( context.getStartIndex(), total );
			}
			finally
			{
				// Runs even when a hook or population throws; with closeOnCompletion set on either
				// path, this also closes the statement.
				rs.close();
				rs = null;
			}
			for ( PersistentObject result: populated )
			{
				// Runs after the result set is closed, with a null transaction.
				afterPopulate( result, null );	
			}
		}
		catch ( SQLException e )
		{
			if ( e.getMessage().contains("335544384")  )
			{	
				throw new ObjectRepositoryError(
						"Firebird Error 335544384.\n" +
						"  problem: Tried to query on blob field.\n" +
						"  solution: Add @StringLength to string field.\n" +
						"  context: " + context,
						e
						);
			}
			log.warn( "Error in query", e );
			throw getORE( "Error getting objects with context: " + context, e );
		}
		return results;
	}

	/**
	 * No-op hook for subclasses; tx is null when called from getObjects.
	 */
	protected void afterPopulate( PersistentObject result, Transaction tx )
	{
	
	}

	/**
	 * Populate the object's state from the recordset.
	 * @param object the object to populate.
	 * @param rs the result set positioned on the object's row.
	 * @return false if the object could not be populated.
	 */
	protected abstract boolean populateObjectFrom( Object object, ResultSet rs ) 
		throws SQLException, ObjectRepositoryError;
	
	/**
	 * Creates an instance.  In normal circumstances, the passed ResultSet is only used to get a key.
	 * @param rs
	 * @return
	 */
	protected PersistentObject createObject( Class<?> classToQuery, ResultSet rs )
		throws SQLException
	{
		try
		{
			// An InstantiationException becomes an unchecked RuntimeException, so the read methods
			// do not wrap it as an ObjectRepositoryError.
			return createInstance( classToQuery, rs );
		}
		catch ( InstantiationException e )
		{
			log.error( "Critical error instantiating: " + classToQuery.getName()+ ".  Please fix.", e );
			throw new RuntimeException( "Error instantiating: " + classToQuery.getName(), e );
		}
	}

	/**
	 * The outer exception supplies the code, state and message text, but the root of its cause
	 * chain becomes the cause; for example, an SQLException wrapping an IOException yields an
	 * error caused by the IOException.
	 */
	protected ObjectRepositoryError getORE( String msg, SQLException exception )
	{
		Throwable cause = exception;
		
		while ( cause.getCause() != null )
		{
			cause = cause.getCause();
		}
		log.warn( "Repository error", cause );
		return new ObjectRepositoryError(
			"SQLException - " + msg +
			"\n  Handler: " + getClass().getName() +
			"\n  Code:" + exception.getErrorCode() +
			"\n  State:" + exception.getSQLState() +
			"\n  Message: " + exception.getMessage() +
			"\n",
			cause
		);
	}
	
	/**
	 * Takes from the front of the shared pool, so instances come back in the order they were
	 * recycled; null when the pool is empty.
	 */
	private PersistentObject takeRecycled()
	{
		if ( ! recycledInstances.isEmpty() )
		{
			return recycledInstances.remove(0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Ignores rs; the object comes from the class's ReflectionCache and is wrapped by
	 * PersistentObjectBuilder.
	 */
	protected PersistentObject createInstance( Class<?> classToQuery, ResultSet rs )
		throws InstantiationException
	{
		ReflectionCache<?> cache = ReflectionCache.getCache( classToQuery );
		Object obj = cache.construct( true );
		return (PersistentObject)new PersistentObjectBuilder( obj ).build();
	}
	
	/**
	 * Static, so one pool is shared by every handler and every serviced class.
	 */
	private static Vector<PersistentObject> recycledInstances = new Vector<PersistentObject>();
	
	protected Object getKey( ResultSet rs )
		throws SQLException
	{
		if ( keyFieldName != null )
		{
			// Reads the key column as an int; under JDBC rules an SQL NULL key reads as 0.
			return new Integer( rs.getInt( keyFieldName ) );
		}
		return null;
	}

	/**
	 * On failure the SQL text and the driver message go only to the log. The rethrown exception
	 * has a generic message and no cause. The statement closes with the result set, or at once
	 * when the query fails.
	 */
	private ResultSet execQuerySQL( Connection conn, String sql )
		throws SQLException
	{
		Statement stmt = conn.createStatement();
		stmt.closeOnCompletion();
		
		if ( log.isDebugEnabled() )
		{
			log.debug( "Executing:\n" + TextUtil.wrap( sql, 40, 2) );
		}
		
		try
		{		
			return stmt.executeQuery(sql);
		}
		catch ( SQLException e )
		{
			log.error( "--- Error executing SQL\n\nSQL: '" + sql + "'\nMessage: '" + e.getMessage() + "'\n\n---" );
			stmt.close();
			throw new SQLException ( "Error in SQL Statement.  See log for details." );
		}
	}
	
	protected void execUpdateSQL( Connection conn, String sql )
		throws SQLException
	{
		// The statement is closed in the finally block, but no commit happens here, so the caller
		// decides when the change is committed.
		Statement stmt = conn.createStatement();
		
		if ( log.isDebugEnabled() )
		{
			log.debug( "Executing " + sql );
		}
		
		try
		{
			stmt.execute(sql);
		}
		finally
		{
			stmt.close();
		}
	}
	
	/**
	 * Opens a new connection from the global repository instead of using a passed one. The rows
	 * are read into a disconnected result set, so the connection is closed before returning.
	 */
	protected static ResultSet execQuery( String sql )
		throws SQLException
	{
		Connection conn = ((JDBCRepository)Repository.getRepository()).createSQLConnection();
		try
		{
			Statement stmt = conn.createStatement();
			log.debug( "Executing query: " + sql );
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate( stmt.executeQuery(sql) );
			return rows;
		}
		finally
		{
			// The commit runs in the finally block, so it also runs after a failed query, before
			// the connection is closed.
			conn.commit();
			conn.close();
		}
	}
	
	/**
	 * Recycle an unnecessary object that you don't want to use for the rest of your transaction.
	 */
	public void recycle( PersistentObject instance )
	{
		// No check for duplicates, so an instance recycled twice sits in the pool twice.
		recycledInstances.add( instance );
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean remove( PersistentObject object, Connection conn )
		throws ObjectRepositoryError
	{
		// A transient object has no row, so this returns false without calling the subclass.
		if ( object.isTransient() )
		{
			return false; //couldn't remove it anyway.
		}
		else
		{
			return doRemove( object, conn );
		}
	}

	/**
	 * Unlike add and update, remove does not commit after this call.
	 */
	protected abstract boolean doRemove( PersistentObject object, Connection conn )
		throws ObjectRepositoryError;
	
	/**
	 * Set by ObjectHandlerImpl.addClassHandler to that handler's repository connection.
	 */
	public JDBCRepositoryConnection repoConn;
}
