/*
 * Maps one Java field of a persistent class onto SQL columns or a join table, and loads the stored
 * value back into an instance. init reads the field's annotations and type to pick a layout: a
 * column on the owner's table, an _ID column plus a _CLASS column for object references, a
 * separate join table for collections, or a reverse link named by @JoinedFrom. The loading and
 * join-key methods then build SQL from the owner's table and from the join table's column
 * positions, and run it on the JDBCTransaction's connection. get wraps raw collections, maps and
 * objects in persistent proxies, and set marks the holder dirty, so later changes are tracked.
 */
package ca.pelvirex.repository.mapping;

import ca.pelvirex.java.annotations.Dependent;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.collection.ArraySubList;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.mapping.MapTo.XMLMapTo;
import ca.pelvirex.java.mapping.MappingException;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.repository.DataIntegrityError;
import ca.pelvirex.repository.ObjectRepositoryError;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCRepositoryManager;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.proxy.ComplexFieldPersister;
import ca.pelvirex.repository.proxy.PersistentListBuilder;
import ca.pelvirex.repository.proxy.PersistentMapBuilder;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.query.ClassQuery.Order;
import ca.pelvirex.repository.query.QueryContext;
import ca.pelvirex.repository.util.JSQLComplete;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;
import ca.pelvirex.sql.schema.Index;
import ca.pelvirex.sql.schema.Schema;
import ca.pelvirex.sql.schema.SchemaManager;
import ca.pelvirex.sql.schema.Table;
import ca.pelvirex.sql.schema.TableColumn;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

@XMLMapTo("field")
public class JSQLFieldMapping extends FieldMappingImpl {

	/**
	 * Global switch read by initCollection; when true, collection fields get no join table built,
	 * registered or applied, so joinTable stays null for them.
	 */
	public static boolean NO_CREATE_JOIN_TABLE = false;

	private static Logger log = Logger.getLogger( JSQLFieldMapping.class );

	/**
	 * Column on the owner's table that holds this field's value or, for object references, the
	 * referenced row's key; set by init, or by createPOJOKeyFieldMapping for the synthetic key.
	 */
	public TableColumn column;

	@XMLNodeType( "attribute" )
	public Boolean searchable = null;

	@XMLNodeType( "attribute" )
	private transient String fetchMethodName = null;

	@GetMethod( "getFetchMethodName" )
	@SetMethod( "setFetchMethodName" )
	private Method fetchMethod = null;

	@XMLNodeType( "attribute" )
	public Boolean required = null;

	@XMLNodeType( "attribute" )
	public Boolean ignored;

	/**
	 * Cache for isPersistentObject; null until its first call.
	 */
	private transient Boolean isPersistent = null;

	/**
	 * True when the field's type, or the element type for collections, is not a simple SQL type,
	 * so the value is stored as the key of another row rather than inline.
	 */
	private boolean isFetchable;

	public String getSQLColumnName() {
		return column.name;
	}

	/**
	 * The field's column name plus _CLASS, set only by initComplex; set(PersistentObject,
	 * Transaction) takes the direct class-column path only when this is non-null.
	 */
	public String hierarchyColName;

	/**
	 * The sql join table if collection
	 */
	public Table joinTable;

	/**
	 * Join column is always the object for a join table
	 */
	public String joinColumnName;

	public Integer joinConstraint = null;

	private int length = -1;

	private Boolean dependant;

	private Class<?> joinedFromClass = null;

	private String joinedFromFieldName = null;

	private JSQLFieldMapping joinedFromFieldMapping;

	@Override
	public String toString() {
		// Only the flags that have been set are appended to the superclass text.
		return super.toString() + ( required != null ? " required:" + required : "" ) + ( isPersistent != null ? " isPersistent:" + isPersistent : "" ) + ( searchable != null ? " searchable:" + searchable : "" );
	}

	protected JSQLFieldMapping() {
	}

	public boolean isSearchable() {
		if ( searchable != null && searchable ) return true;
		return false;
	}

	public JSQLFieldMapping( JSQLClassMapping owner, Field forField ) {
		super( owner, forField );
	}

	@Override
	public boolean init() {
		if ( this.field.getName().equals( "confirmed" ) ) {
			log.debug( "break2" );
		}
		if ( !super.init() ) return false;
		if ( log.isDebugEnabled() ) log.debug( "init: " + this.getFullName() );

		Field field = getField();

		if ( field != null && field.isAnnotationPresent( StringLength.class ) ) {
			length = field.getAnnotation( StringLength.class ).value();

		}
		if ( field.isAnnotationPresent( Searchable.class ) ) {
			searchable = field.getAnnotation( Searchable.class ).value();
		}
		if ( this.getField().isAnnotationPresent( JSQLIgnore.class ) ) {
			if ( ( ignored = this.getField().getAnnotation( JSQLIgnore.class ).value() ) == true ) {
				log.debug( "JSQL Ignoring " + this.getFullName() + " due to @JSQLIgnore." );
				return false;
			}
		}
		// The @Dependent value goes into dependant; isDependant reads null as false.
		if ( field.isAnnotationPresent( Dependent.class ) ) {
			dependant = field.getAnnotation( Dependent.class ).value();
		}

		// Reflection cache for the declared type, used below to test whether it implements
		// Collection.
		ReflectionCache<?> cache = ReflectionCache.getCache( getField().getType() );

		// First estimate only; initCollection recomputes it from the element type, and the default
		// branch can force it to true.
		isFetchable = !TableColumn.isSimpleType( this.getField().getType() );

		if ( this.getField().isAnnotationPresent( Required.class ) ) {
			required = this.getField().getAnnotation( Required.class ).value();
		}
		if ( field.isAnnotationPresent( JoinedFrom.class ) ) {
			initJoinedFrom();
		} else if ( cache.eventuallyImplements( Collection.class ) ) {
			initCollection();
		} else if ( this.getField().getName().equals( "key" ) ) {
			type = Integer.class.getName();
			typeAsClass = Integer.class;
			column = addColumn( getField(), Integer.class );
		} else if ( this.getField().getType().isEnum() ) {
			column = addColumn( this.getField(), Integer.class );
		} else if ( this.getField().getType().equals( Byte[].class ) || this.getField().getType().equals( byte[].class ) ) {
			column = addColumn( getField(), getTypeAsClass() );
		} else if ( this.getField().getType().isArray() ) {
			column = addColumn( getField(), String.class );
			column.size = 512;
		} else {
			// Reference branch: the column is renamed with _ID and defaults to -1, the
			// no-reference key, and initComplex adds the class column. A field of a persistent
			// type thus gets two columns, its name plus _ID and its name plus _CLASS.
			column = addColumn( this.getField(), this.getTypeAsClass() );
			if ( !column.isSimple || isFetchable ) {
				column.name += "_ID";
				column.defaultVal = "-1";
				// A type that is neither simple nor found by isSimpleType is treated as fetchable
				// here; whether it is really persistent is only found out when it is used.
				if ( !column.isSimple && !isFetchable ) {
					isFetchable = true;
					log.debug( "Field: " + this.getFullName() + " is neither a persistent object or a simple object.  Will delay test until use." );
				}
				initComplex();
			} else if ( getField().isAnnotationPresent( Searchable.class ) || getField().isAnnotationPresent( JSQLComplete.class ) ) {
				TableColumn tf = addColumn( column.name + "_S", getField().getType() );
				tf.size = column.size;
				tf.index = true;
			}
		}
		return true;
	}

	/**
	 * A value containing a dot is split at the last dot into a class name and a field name, so
	 * a.b.Person.friends gives class a.b.Person and field friends. Without a dot, the target class
	 * is the element class for a collection field and the declared type otherwise. If the class
	 * cannot be loaded, only a warning is logged and joinedFromClass stays null, so getJoinedFrom
	 * returns null.
	 */
	private void initJoinedFrom() {
		String joinedFromStr = field.getAnnotation( JoinedFrom.class ).value();
		if ( joinedFromStr.contains( "." ) ) {
			int idx = joinedFromStr.lastIndexOf( "." );
			String cn = joinedFromStr.substring( 0, idx );
			try {
				joinedFromClass = Class.forName( cn );
				joinedFromFieldName = joinedFromStr.substring( idx + 1 );
			} catch ( ClassNotFoundException e ) {
				log.warn( "Could not find the class: " + cn + " as given in the @JoinedFrom annotation of: " + getFullName() );
			}
		} else {
			ReflectionCache<?> cache = ReflectionCache.getCache( getField().getType() );
			if ( cache.eventuallyImplements( Collection.class ) ) {
				this.collection = "collection";
				resolveCollectionClass();
				joinedFromClass = getTypeAsClass();
				joinedFromFieldName = joinedFromStr;
			} else {
				joinedFromClass = field.getType();
				joinedFromFieldName = joinedFromStr;
			}
		}
	}

	private void initComplex() {
		// References are always joined on the target's ID column; the class column may be null and
		// holds up to 256 characters.
		joinColumnName = "ID";
		hierarchyColName = SQLUtil.getColumnName( this.getField().getName() ) + "_CLASS";
		TableColumn col = addColumn( hierarchyColName, Class.class );
		col.size = 256;
		col.setCanBeNull( true );
	}

	/**
	 * Builds the join table with columns in this order: FROM_<owner table>_ID, FROM_<owner
	 * table>_CLASS, then TO_<element table>_ID and TO_<element table>_CLASS for fetchable
	 * elements, or one VALUE column for simple ones. The join SQL builders read these columns by
	 * position 0 to 3. Failures while applying the schema are printed, not thrown, so the mapping
	 * still finishes initialising.
	 */
	private void initCollection() {
		if ( field.getName().equals( "strings" ) ) {
			log.debug( "break" );
		}
		collection = "collection";
		resolveCollectionClass();
		Schema schema = getJSQLOwner().getSchema();
		// The element type decides whether rows hold keys of other objects or inline values.
		if ( isCollection() && getTypeAsClass() != null ) {
			isFetchable = !TableColumn.isSimpleType( getTypeAsClass() );
		}
		String joinTableName = SQLUtil.getJoinTableName( getOwner().getForClass(), field, getTypeAsClass() );
		if ( NO_CREATE_JOIN_TABLE ) {
			log.warn( "Skipping creation of missing join table: " + joinTableName );
			return;
		}
		if ( joinTableName.toUpperCase().equals( "SAMPLE_OBJECT_URLS" ) ) {
			log.debug( "break" );
		}
		joinTable = new Table( joinTableName );
		// Non-null with a -1 default, matching the no-reference convention of the _ID columns on
		// owner tables.
		TableColumn fromIDCol = joinTable.addColumn( "FROM_" + SQLUtil.getTableName( getOwner().getForClass() ) + "_ID", Types.INTEGER );
		fromIDCol.canBeNull = false;
		fromIDCol.defaultVal = "-1";

		TableColumn fromClassCol = joinTable.addColumn( "FROM_" + SQLUtil.getTableName( getOwner().getForClass() ) + "_CLASS", Class.class );
		fromClassCol.size = 256;

		if ( isFetchable ) {
			TableColumn toCol = joinTable.addColumn( "TO_" + SQLUtil.getTableName( getTypeAsClass() ) + "_ID", Types.INTEGER );
			toCol.canBeNull = false;
			toCol.defaultVal = "-1";
			toCol = joinTable.addColumn( "TO_" + SQLUtil.getTableName( getTypeAsClass() ) + "_CLASS", Class.class );
			toCol.size = 256;
		} else {
			joinTable.addColumn( "VALUE", getTypeAsClass() );
		}
		// The table joins the schema before apply runs; the index is registered only if apply
		// returns without an exception.
		schema.tables.add( joinTable );
		try {
			SchemaManager mgr = JDBCRepositoryManager.getSchemaManager();
			mgr.apply( joinTable );
			Index toIdx = new Index( joinTable.name + "_idx", joinTable );
			schema.indexes.add( toIdx );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public int getStringLength() {
		return length;
	}

	public JSQLClassMapping getJSQLOwner() {
		return (JSQLClassMapping) getOwner();
	}

	private TableColumn addColumn( Field field, Class<?> type ) {
		return getJSQLOwner().table.addColumn( field, type );
	}

	private TableColumn addColumn( String name, Class<?> type ) {
		return getJSQLOwner().table.addColumn( name, type );
	}

	/**
	 * @return the type
	 */
	public String getCollectionClassName() {
		// For collections, type holds the element class name that resolveCollectionClass set.
		return isCollection() ? getType() : null;
	}

	/**
	 * @param collectionClassName
	 *            the type to set
	 */
	public void setCollectionClassByName( String collectionClassName ) {
		// A null name is ignored, so the current type is kept.
		if ( collectionClassName != null ) this.type = collectionClassName;
	}

	protected void setFetchMethodName( String fetchMethodName ) throws MappingException {
		this.fetchMethodName = fetchMethodName;
	}

	public String getFetchMethodName() {
		// The resolved method's name takes precedence over the stored name.
		return fetchMethod != null ? fetchMethod.getName() : fetchMethodName;
	}

	public Method getFetchMethod() throws NoSuchMethodException {
		// Throws when no name was configured; otherwise the first method of that name on the owner
		// class is looked up once and kept, so a later setFetchMethodName does not change the kept
		// Method.
		if ( fetchMethodName == null ) throw new NoSuchMethodException( "No fetchMethod for field: " + name );
		if ( fetchMethod == null ) fetchMethod = ReflectionCache.getCache( getOwner().getForClass() ).getAnyFirstNamedMethod( fetchMethodName );
		return fetchMethod;
	}

	@Override
	protected void setFieldValue( Object src, Object val ) throws IllegalArgumentException, IllegalAccessException {
		super.setFieldValue( src, val );
	}

	public void set( PersistentObject instance, Transaction tx ) throws ObjectRepositoryException, IllegalArgumentException, IllegalAccessException {
		// Loads this field's stored value for instance and assigns it through set(Object, Object),
		// which marks the holder dirty. Collections go to fetchCollection; a field whose type
		// equals its owner class uses a same-table query on the name plus _id; reference fields
		// read their _ID and _CLASS columns directly; anything else runs a joined query on this
		// field's column.
		if ( isCollection() ) {
			fetchCollection( instance, tx );
		} else if ( this.getTypeAsClass().equals( owner.getForClass() ) ) {
			QueryContext<?> qry = JSQLQuery.createInTableGetJoinedQuery( getTypeAsClass(), getName() + "_id", instance.getKey() );
			set( instance, qry.getObject( tx ) );
		} else if ( this.hierarchyColName != null ) {

			// A transient instance has no row yet, so there is nothing to rebuild and the field is
			// left as it is.
			if ( instance.isTransient() ) return;

			if ( tx == null ) {
				log.debug( "break" );
			}
			Connection conn = ( (JDBCTransaction) tx ).conn;
			try {
				String prefix = SQLUtil.getColumnName( getField().getName() );
				String classFieldName = prefix + "_CLASS";
				// The column names are derived from the field name in the same way as in init and
				// initComplex, so they match the _ID and _CLASS columns created there.
				String sql = "select " + prefix + "_ID, " + classFieldName + " from " + ( (JSQLClassMapping) owner ).table.name + " where id=" + instance.getKey();
				log.debug( "Hierarchy reconstruct sql: " + sql );
				PreparedStatement stmt = conn.prepareStatement( sql );
				ResultSet rs = stmt.executeQuery();
				try {
					if ( rs.next() ) {
						Integer key = rs.getInt( 1 );
						// A key of 0 or less means no reference, since the column defaults to -1,
						// so the field is left unchanged.
						if ( key > 0 ) {
							String className = rs.getString( 2 );
							if ( className != null ) {
								try {
									// The concrete class stored in the row chooses the query
									// class, so a subclass instance is rebuilt as that subclass.
									Class<?> toFind = Class.forName( className );
									set( instance, JSQLQuery.getByKeyQuery( toFind, key ).getObject( tx ) );
								} catch ( ClassNotFoundException e ) {
									log.error( "Class not found when reconstructing hierarchy: " + className + ".  Check classpath or clean up database.  Ignoring for now." );
								}
							} else {
								log.warn( "Null class field found with sql: " + sql );
							}
						}
					} else {
						// A missing owner row means the instance's key points at nothing, which is
						// reported as a data integrity error.
						throw new DataIntegrityError( "Could not find instance object with: " + sql );
					}
				} finally {
					rs.close();
					stmt.close();
				}
			} catch ( SQLException e ) {
				log.error( "Error doing hierarchy reconstruction", e );
				throw new ObjectRepositoryException( "Error doing hierarchy reconstruction", e );
			}
		} else {
			QueryContext<?> q = JSQLQuery.createSimpleGetJoinedQuery( getTypeAsClass(), getOwner().getForClass(), this.column.name, instance.getKey() );

			set( instance, q.getObject( tx ) );
		}
	}

	public void fetchCollection( PersistentObject instance, Transaction tx ) throws IllegalAccessException, ObjectRepositoryException {
		// Makes the field hold a PersistentList and fills it from the store. A null field starts
		// from an empty ArrayList, and a plain collection is wrapped with its current elements and
		// written back before fetch runs.
		if ( !isCollection() ) throw new ObjectRepositoryException( "Is not a collection field" );

		Collection<?> coll = (Collection<?>) get( instance );
		if ( coll == null ) coll = new ArrayList<>();
		PersistentList<?> pColl;
		if ( !( coll instanceof PersistentList ) ) {
			pColl = new PersistentListBuilder( coll, instance, this ).build();
			set( instance, pColl );
		} else pColl = (PersistentList<?>) coll;
		pColl.fetch( tx );
	}

	public boolean hasFetchMethod() {
		if ( fetchMethodName != null ) return true;
		return false;
	}

	public boolean getRequired() {
		if ( required != null && required ) return true;
		else return false;
	}

	/**
	 * Collections and maps are always complex. Otherwise, to be more complex than a POJO, its class must not be
	 * .util.Date, .sql.Timestamp, .lang.Class, .net.URL, .io.File, an array, an enum, .io.InputStream or .io.Reader.
	 * 
	 * @see ca.pelvirex.java.mapping.FieldMappingImpl#isComplex()
	 */
	@Override
	public boolean isComplex() {
		if ( isCollection() || isMap() ) {
			return true;
		} else {
			Class<?> type = getTypeAsClass();
			if ( super.isComplex() && !type.equals( java.util.Date.class ) // Simple
			        && !type.equals( java.sql.Timestamp.class ) // Simple
			        && !type.equals( Class.class ) // Simple
			        && !type.equals( URL.class ) // ? could be complex but limit for now
			        && !type.equals( File.class ) // ? could further discovered, but this is simple
			        && !type.isArray() // Not easily representable in SQL
			        && !type.isEnum() // Enums are numbers in SQL, let that part be handled elsewhere
			        && !type.equals( InputStream.class ) && !type.equals( Reader.class ) // Not valid, not suited, writes must be explicit
			) {
				return true;
			}
		}
		return false;
	}

	public boolean isPersistentObject() {
		// Computed on the first call from whether the type implements PersistentObject, then
		// cached.
		if ( isPersistent == null ) isPersistent = ReflectionCache.getCache( getTypeAsClass() ).eventuallyImplements( PersistentObject.class );
		return isPersistent;
	}

	public boolean isFetchable() {
		return isFetchable;
	}

	public boolean isIgnored() {
		if ( ignored != null && ignored ) return true;
		else return false;
	}

	public boolean isKey() {
		// The key field is recognised by its name alone.
		return "key".equals( getName() );
	}

	public boolean isSingleton() {
		// Anything that is neither a collection nor a map counts as a singleton.
		if ( this.isCollection() || this.isMap() ) return false;
		return true;
	}

	/**
	 * Builds the synthetic key mapping, which has no Java field: reads and writes go through
	 * PersistentObject getKey and setKey, and an ID column is added to the parent's table as a
	 * unique, non-null, auto-increment integer identity that is not separately indexed.
	 */
	public static JSQLFieldMapping createPOJOKeyFieldMapping( JSQLClassMapping parent ) {
		JSQLFieldMapping f = new JSQLFieldMapping( parent, null );
		f.name = "key";
		f.type = Integer.class.getName();
		f.typeAsClass = Integer.class;
		try {
			f.setMethod = PersistentObject.class.getMethod( "setKey", Object.class );
			f.getMethod = PersistentObject.class.getMethod( "getKey" );
		} catch ( NoSuchMethodException e ) {
			throw new RuntimeException( "unexpected error getting persistentobject method", e );
		}
		f.column = parent.table.addColumn( "ID", Integer.class );
		f.column.index = false;
		f.column.identity = true;
		f.column.type = Types.INTEGER;
		f.column.unique = true;
		f.column.autoIncrement = true;
		f.column.canBeNull = false;
		f.column.isSimple = true;
		return f;
	}

	public SubList<KeyLoader> getJoinKeys( PersistentObject holder, int starting, int spanning, Transaction tx ) throws ObjectRepositoryException {
		return getJoinKeys( holder, starting, spanning, null, null, tx );
	}

	/**
	 * Returns one page of keys and concrete classes of elements linked to holder through the join
	 * table. A concrete element class has its schema validated first; abstract classes and
	 * interfaces skip that step. With no orderField, rows come in store order, or by ID descending
	 * for DESCENDING; otherwise they are sorted by that field of the element class.
	 */
	public SubList<KeyLoader> getJoinKeys( PersistentObject holder, int starting, int spanning, String orderField, Order order, Transaction tx ) throws ObjectRepositoryError {
		if ( !isCollection() ) throw new IllegalStateException( "Expected a list" );

		Class<?> fieldClass = getTypeAsClass();
		if ( !Modifier.isAbstract( fieldClass.getModifiers() ) && !Modifier.isInterface( fieldClass.getModifiers() ) ) {
			JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet( fieldClass );
			cm.validateSchema( tx );
		}

		String sql;
		if ( orderField == null )
			sql = getJoinSQL( holder, order );
		else
			sql = getJoinSQLExternallySorted( holder, orderField, order );
		return execJoinKeysSQL( sql, starting, spanning, tx );
	}

	/**
	 * Walks every row, counting positions from 0, and keeps those from starting up to starting
	 * plus spanning; spanning -1 means no upper limit. For example, starting 2 and spanning 3 over
	 * 10 rows keeps positions 2, 3 and 4 and sets the superset size to 10. Rows whose class cannot
	 * be loaded are skipped with a warning but still counted, so a page can hold fewer than
	 * spanning entries.
	 */
	private SubList<KeyLoader> execJoinKeysSQL( String sql, int starting, int spanning, Transaction tx ) {
		try {
			Connection conn = ( (JDBCTransaction) tx ).conn;
			PreparedStatement stmt = conn.prepareStatement( sql );
			ResultSet rs = stmt.executeQuery();
			try {
				ArraySubList list = new ArraySubList( starting, -1 );
				int pos = 0;
				while ( rs.next() ) {
					if ( starting == 0 || pos >= starting ) {
						if ( spanning == -1 || ( pos - starting ) < spanning ) {
							// Column 1 is the key and column 2 the class name, matching the ID and
							// CLASS aliases that each SQL builder puts first.
							Object key = rs.getInt( 1 );
							String className = rs.getString( 2 );
							final Class<?> resultClass;
							try {
								resultClass = getClass().getClassLoader().loadClass( className );
								list.add( new KeyLoader( key, resultClass ) );
							} catch ( ClassNotFoundException e ) {
								log.warn( "Stale class in result:" + className + " id: " + key + " field: " + this.getFullName() );
							}
						}
					}
					pos ++;
				}
				list.setSupersetSize( pos );
				return list;
			} finally {
				rs.close();
				stmt.close();
			}
		} catch ( SQLException e ) {
			throw new ObjectRepositoryError( "Error getting keys for: " + this.getFullName() + " with sql:\n" + sql, e );
		}
	}

	/**
	 * For join tables with a VALUE column, adds each non-null value stored for holder to into,
	 * without clearing into first. The column name is rebuilt as FROM_<owner table>_ID to match
	 * the column that initCollection created.
	 */
	public void populateSimpleObjectsFromJoin( PersistentObject holder, Collection<Object> into, Transaction tx ) throws ObjectRepositoryError {
		boolean isSimple = TableColumn.isSimpleType( this.getTypeAsClass() );
		if ( !isSimple ) throw new IllegalStateException( "expected to be a simple object join field" );

		String fromColName = SQLUtil.getTableName( this.owner.getForClass() ) + "_ID";

		String sql = "select j.value from " + joinTable.name + " j where j.FROM_" + fromColName + "=" + holder.getKey();

		try {
			Connection conn = ( (JDBCTransaction) tx ).conn;
			PreparedStatement stmt = conn.prepareStatement( sql );
			ResultSet rs = stmt.executeQuery();
			try {
				while ( rs.next() ) {
					Object value = SQLUtil.getResultSetField( this, rs, 1 );
					if ( value != null ) into.add( value );
				}
			} finally {
				rs.close();
				stmt.close();
			}
		} catch ( SQLException e ) {
			throw new ObjectRepositoryError( "Error getting keys for: " + this.getFullName() + " with sql:\n" + sql, e );
		}
	}

	/**
	 * Joins the join table to the element class's table on the element id and sorts by the column
	 * of orderField, ascending unless DESCENDING. Only concrete element classes and simple sort
	 * fields are accepted; any other case throws ObjectRepositoryError. Positions 0, 2 and 3 are
	 * the FROM id, TO id and TO class columns.
	 */
	private String getJoinSQLExternallySorted( PersistentObject toJoinTo, String orderField, Order order ) {
		if ( orderField == null ) return getJoinSQL( toJoinTo, order );

		Class<?> thatClass = getTypeAsClass();

		if ( !Modifier.isAbstract( thatClass.getModifiers() ) && !Modifier.isInterface( thatClass.getModifiers() ) ) {
			JSQLClassMapping thatCM = JSQLMappings.getJSQLMappingQuiet( thatClass );
			JSQLFieldMapping thatFM = (JSQLFieldMapping) thatCM.getFieldMapping( orderField );
			if ( thatFM.isComplex() || thatFM.isCollection() || thatFM.isMap() ) {
				throw new ObjectRepositoryError( "Cannot sort on joined collections, maps or complex objects.  Use a custom query" );
			}
			String toColName = this.joinTable.getColumns().get( 2 ).name;
			String toColClass = this.joinTable.getColumns().get( 3 ).name;
			String fromColName = this.joinTable.getColumns().get( 0 ).name;

			// XXX: Is a data integrity risk where select entry in join table is from a class
			// that doesn't have a object associated to this point yet

			String sql = "select j." + toColName + " as ID, j." + toColClass + " as CLASS, e." + thatFM.column.name + " as ORD from " +
			// Table listing
			        joinTable.name + " j, " + thatCM.table.name + " e " +
			        // Stale link constraint
			        "where j." + fromColName + "=" + toJoinTo.getKey() +
			        // Join constraint
			        " and e.id=j." + toColName;
			// Order constraint
			sql += " order by ORD";
			if ( order != null && order == Order.DESCENDING ) sql += " DESC";
			if ( log.isDebugEnabled() ) log.debug( "Created ordered join: " + sql );
			return sql;
		} else {
			throw new ObjectRepositoryError( "Cannot sort by a field within an abstract class or interface.  Use a custom query." );
		}
	}

	/**
	 * Selects the TO id and TO class of rows whose FROM id equals the holder's key; only
	 * DESCENDING adds an order clause.
	 */
	private String getJoinSQL( PersistentObject toJoinTo, Order order ) {
		String sql;

		String toColName = this.joinTable.getColumns().get( 2 ).name;
		String toColClass = this.joinTable.getColumns().get( 3 ).name;
		String fromColName = this.joinTable.getColumns().get( 0 ).name;

		// XXX: Is a data integrity risk where select entry in join table is from a class
		// that doesn't have a object associated to this point yet

		sql = "select j." + toColName + " as ID, j." + toColClass + " as CLASS from " +
		// Table listing
		        joinTable.name + " j " +
		        // Stale link constraint
		        "where j." + fromColName + "=" + toJoinTo.getKey();

		if ( order != null && order == Order.DESCENDING ) sql += " order by ID DESC";
		return sql;
	}

	@Override
	public Object get( Object src ) throws IllegalArgumentException, IllegalAccessException {
		if ( getName().equals( "strings" ) ) {
			log.debug( "break" );
		}
		Object val = super.get( src );
		if ( val != null && val instanceof Boolean ) {
			log.debug( "break" );
		}
		if ( val != null && !( val instanceof Proxy ) && this.isComplex() ) {
			if ( this.isComplex( val.getClass() ) ) {
				if ( this.isCollection() ) {
					val = new PersistentListBuilder( (Collection<?>) val, (PersistentObject) src, this ).build();
				} else if ( this.isMap() ) {
					val = new PersistentMapBuilder( (Map<?, ?>) val, (PersistentObject) src, this ).build();
				} else {
					val = new PersistentObjectBuilder( val ).build();
				}
				this.set( src, val );
			}
		}
		return val;
	}

	@Override
	protected Object getFieldVal( Object src ) throws IllegalArgumentException, IllegalAccessException {
		return super.getFieldVal( src );
	}

	@Override
	public void set( Object src, Object val ) throws IllegalArgumentException, IllegalAccessException {
		super.set( src, val );
		// After the value is stored, a holder that implements ComplexFieldPersister gets this
		// field's name marked dirty.
		if ( src instanceof ComplexFieldPersister ) {
			( (ComplexFieldPersister) src ).setDirty( getName() );
		}
	}

	public boolean isRequired() {
		if ( required != null && required ) return true;
		return false;
	}

	public boolean isDependant() {
		if ( dependant != null && dependant ) return true;
		return false;
	}

	public String getJoinTableName() {
		// Returns null for singletons; otherwise the name is recomputed from the owner, field and
		// element class, not read from joinTable, so it is available even when
		// NO_CREATE_JOIN_TABLE left joinTable null.
		if ( !isCollection() && !isMap() ) return null;
		return SQLUtil.getJoinTableName( getJSQLOwner().getForClass(), getField(), getTypeAsClass() );
	}

	public JSQLFieldMapping getJoinedFrom() {
		// Resolves lazily; any failure is logged and leaves the cache null, so the next call tries
		// again.
		if ( joinedFromFieldMapping == null && joinedFromClass != null ) {
			JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet( joinedFromClass );
			if ( cm != null ) {
				joinedFromFieldMapping = cm.getJSQLFieldMapping( joinedFromFieldName );
				if ( joinedFromFieldMapping == null ) log.warn( "Could not find field mapping for: " + joinedFromClass.getName() + "." + joinedFromFieldName + " as indicated in @JoinedFrom annotation of: " + getFullName() );
			} else {
				log.warn( "Error getting classmapping for: " + joinedFromClass.getName() + " as indicated in @JoinedFrom annotation of: " + getFullName() );
			}
		}
		return joinedFromFieldMapping;
	}

	/**
	 * Will get the other end of a reverse join
	 * @param toObject
	 * @param tx
	 * @return The key link, or null if not found
	 */
	public KeyLoader getReverseJoinKey( PersistentObject toObject, Transaction tx ) {
		Class<?> fieldClass = getTypeAsClass();

		if ( !Modifier.isAbstract( fieldClass.getModifiers() ) && !Modifier.isInterface( fieldClass.getModifiers() ) ) {
			JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet( fieldClass );
			cm.validateSchema( tx );
		}

		// Reads the join table from the TO side; only the first row is used, so with several
		// owners the one returned depends on store order.
		String sql = getReverseJoinSQL( toObject, null );
		return execJoinKeySQL( sql, tx );
	}

	/**
	 * Will get all the other ends of a reverse join as given
	 * @param toObject
	 * @param tx
	 * @return
	 */
	public SubList<KeyLoader> getReverseJoinKeys( PersistentObject toObject, int starting, int spanning, String orderField, Order order, Transaction tx ) {
		if ( !isCollection() ) throw new IllegalStateException( "Expected a list" );

		Class<?> fieldClass = getTypeAsClass();
		if ( !Modifier.isAbstract( fieldClass.getModifiers() ) && !Modifier.isInterface( fieldClass.getModifiers() ) ) {
			JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet( fieldClass );
			cm.validateSchema( tx );
		}

		String sql;
		// The rows returned are owners of this field, so a sorted reverse query orders by a field
		// of the owner class.
		if ( orderField == null )
			sql = getReverseJoinSQL( toObject, order );
		else
			sql = getReverseJoinSQLExternallySorted( toObject, orderField, order );
		return execJoinKeysSQL( sql, starting, spanning, tx );
	}

	/**
	 * Will get all the other ends of a reverse join as given
	 * @param holder
	 * @param tx
	 * @return
	 */
	public SubList<KeyLoader> getReverseJoinKeys( PersistentObject holder, int from, int spanning, Transaction tx ) {
		return getReverseJoinKeys( holder, from, spanning, null, null, tx );
	}

	/**
	 * Mirror of getJoinSQL: matches the TO id, position 2, against the key and returns the FROM id
	 * and FROM class, positions 0 and 1.
	 */
	private String getReverseJoinSQL( PersistentObject toJoinTo, Order order ) {
		String toColName = this.joinTable.getColumns().get( 2 ).name;
		String fromColName = this.joinTable.getColumns().get( 0 ).name;
		String fromColClass = this.joinTable.getColumns().get( 1 ).name;

		String sql = "select j." + fromColName + " as ID, j." + fromColClass + " as CLASS from " +
		// Table listing
		        joinTable.name + " j " +
		        // Stale link constraint
		        "where j." + toColName + "=" + toJoinTo.getKey();

		if ( order != null && order == Order.DESCENDING ) sql += " order by ID DESC";
		if ( log.isDebugEnabled() ) log.debug( "Created reverse join: " + sql );
		return sql;
	}

	private String getReverseJoinSQLExternallySorted( PersistentObject fromJoinTo, String orderField, Order order ) {
		if ( orderField == null ) return getReverseJoinSQL( fromJoinTo, order );

		// The rows found are owners of this field, so their class supplies the order field.
		Class<?> thatClass = getJSQLOwner().getForClass();

		// Owner rows are joined to the owner class's table on e.id equal to the FROM id, and the
		// same rules as the forward sorted join apply.
		if ( !Modifier.isAbstract( thatClass.getModifiers() ) && !Modifier.isInterface( thatClass.getModifiers() ) ) {
			JSQLClassMapping thatCM = JSQLMappings.getJSQLMappingQuiet( thatClass );
			JSQLFieldMapping thatFM = (JSQLFieldMapping) thatCM.getFieldMapping( orderField );
			if ( thatFM.isComplex() || thatFM.isCollection() || thatFM.isMap() ) {
				throw new ObjectRepositoryError( "Cannot sort on joined collections, maps or complex objects.  Use a custom query" );
			}
			String toColName = this.joinTable.getColumns().get( 2 ).name;
			String fromColName = this.joinTable.getColumns().get( 0 ).name;
			String fromColClass = this.joinTable.getColumns().get( 1 ).name;

			// XXX: Is a data integrity risk where select entry in join table is from a class
			// that doesn't have a object associated to this point yet

			String sql = "select j." + fromColName + " as ID, j." + fromColClass + " as CLASS, e." + thatFM.column.name + " as ORD from " +
			// Table listing
			        joinTable.name + " j, " + thatCM.table.name + " e " +
			        // Stale link constraint
			        "where j." + toColName + "=" + fromJoinTo.getKey() +
			        // Join constraint
			        " and e.id=j." + fromColName;
			// Order constraint
			sql += " order by ORD";
			if ( order != null && order == Order.DESCENDING ) sql += " DESC";
			if ( log.isDebugEnabled() ) log.debug( "Created ordered reverse join: " + sql );
			return sql;
		} else {
			throw new ObjectRepositoryError( "Cannot sort by a field within an abstract class or interface.  Use a custom query." );
		}
	}

	/**
	 * Returns a KeyLoader for the first row only, or null when there is no row or its class cannot
	 * be loaded.
	 */
	private KeyLoader execJoinKeySQL( String sql, Transaction tx ) {
		try {
			Connection conn = ( (JDBCTransaction) tx ).conn;
			PreparedStatement stmt = conn.prepareStatement( sql );
			ResultSet rs = stmt.executeQuery();
			try {
				KeyLoader result = null;
				if ( rs.next() ) {
					Object key = rs.getInt( 1 );
					String className = rs.getString( 2 );
					final Class<?> resultClass;
					try {
						resultClass = getClass().getClassLoader().loadClass( className );
						result = new KeyLoader( key, resultClass );
					} catch ( ClassNotFoundException e ) {
						log.warn( "Stale class in result:" + className + " id: " + key + " field: " + this.getFullName() );
					}
				}
				return result;
			} finally {
				rs.close();
				stmt.close();
			}
		} catch ( SQLException e ) {
			throw new ObjectRepositoryError( "Error getting keys for: " + this.getFullName() + " with sql:\n" + sql, e );
		}
	}

	/**
	 * Pairs a class with a key; as a non-static inner class, each instance also holds a reference
	 * to its enclosing field mapping.
	 */
	public class DelPair {
		public Class<?> toFind;
		public Integer key;

		public DelPair( Class<?> toFind, Integer key ) {
			this.toFind = toFind;
			this.key = key;
		}
	}

	@Retention( RetentionPolicy.RUNTIME )
	@Target( value = { ElementType.FIELD } )
	public static @interface Searchable {
		public boolean value() default true;
	}

	@Retention( RetentionPolicy.RUNTIME )
	@Target( value = ElementType.FIELD )
	public static @interface JSQLIndex {
		public boolean value() default false;
	}

	@Retention( RetentionPolicy.RUNTIME )
	@Target( value = { ElementType.FIELD } )
	public static @interface JSQLIgnore {
		public boolean value() default true;
	}

	@Retention( RetentionPolicy.RUNTIME )
	@Target( ElementType.FIELD )
	public static @interface Unique {
		public boolean value() default true;
	}

	@Retention( RetentionPolicy.RUNTIME )
	@Target( value = { ElementType.FIELD } )
	public static @interface FetchMethod {
		public String value();
	}
}
