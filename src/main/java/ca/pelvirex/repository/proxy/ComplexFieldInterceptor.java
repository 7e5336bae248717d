/*
 * Adds lazy loading, dirty tracking and persistence of complex (object, list and map) fields to a
 * proxied persistent object. The constructor indexes the complex mappings of the proxied class by
 * getter, setter and field name. onUnimplemented wraps the proxy's real methods: a getter that
 * returns null triggers loadField, and any setter marks its field dirty. onLoadFieldKey must
 * deliver the stored key of a non-joined field before loadField can fetch it. The dirty map is
 * shared by the setter hook, isDirty and setDirty, and it is cleared after each fetch, update and
 * remove.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.mapping.FieldMapping;
import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.LazyLoading;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCTransaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.mapping.KeyLoader;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentMap;
import ca.pelvirex.repository.util.PersistentObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class ComplexFieldInterceptor extends CustomInterceptor {
	private static final Logger log = Logger.getLogger(ComplexFieldInterceptor.class);
	
	/**
	 * Only complex mappings go into these three maps, so getters and setters of simple fields find
	 * no entry and pass straight through onUnimplemented.
	 */
	private final Map<String, JSQLFieldMapping> mappingBySetMethodName = new HashMap<String, JSQLFieldMapping>();
	private final Map<String, JSQLFieldMapping> mappingByGetMethodName = new HashMap<String, JSQLFieldMapping>();
	private final Map<String, JSQLFieldMapping> mappingByFieldName = new HashMap<String, JSQLFieldMapping>();
	/**
	 * Keys are stored by onLoadFieldKey and refreshed by onAfterUpdate, and loadField reads them
	 * for non-joined fields.
	 */
	private final Map<String, KeyLoader> keyInfoByFieldName = new HashMap<String, KeyLoader>();
    /**
     * A missing entry means no recorded decision, and isDirty then inspects the value itself.
     */
    private final Map<String, Boolean> dirtyByFieldName = new HashMap<String, Boolean>();
    private final JSQLClassMapping classMapping;
    /**
     * When false, loadField returns without querying; setLazyLoading toggles it for this one
     * interceptor.
     */
    private boolean lazyEnabled = true;
	
	public ComplexFieldInterceptor(Object object) {
		Class<? extends Object> aClass = object.getClass();
		// A proxy's runtime class is not the mapped class, so the mapping is looked up for the
		// class the proxy resolves to.
		if(object instanceof Proxy){
			aClass = ((Proxy)object).getResolvedClass();
		}
		classMapping = JSQLMappings.getJSQLMappingQuiet(aClass);
		
		for(JSQLFieldMapping fm : classMapping.getJSQLFieldMappings()){
			if(fm.isComplex()){
				if(fm.getGetMethodName() != null){
					mappingByGetMethodName.put( fm.getGetMethodName(), fm);
				}
				if(fm.getSetMethodName() != null){
					mappingBySetMethodName.put( fm.getSetMethodName(), fm);
				}
				if(fm.getField() != null){
					mappingByFieldName.put( fm.getField().getName(), fm);
				}
			}
		}
	}
	
	/**
	 * The public methods below mirror these interfaces' methods, each with trailing Proxy and
	 * MethodProxy parameters.
	 */
	protected void define(){
		implement( ComplexFieldPersister.class, true);
		implement( LazyLoading.class);
	}
	
	@Override
	protected Object onUnimplemented(Object proxy, Method method,
			Object[] args, MethodProxy mProxy) throws Throwable {
		// The real method runs first. A mapped getter causes a load only when it returned null,
		// and it is then invoked again so the caller sees the loaded value.
		Object value = super.onUnimplemented(proxy, method, args, mProxy);
		JSQLFieldMapping mapping = mappingByGetMethodName.get(method.getName());
		if( mapping != null && value == null && mapping.isComplex()){
			loadField(proxy, mapping.getName() );
			value = super.onUnimplemented(proxy, method, args, mProxy);
		}
		// Any call to a complex field's setter marks the field dirty, even if it stores the same
		// value, so onAfterUpdate will write it.
		mapping = mappingBySetMethodName.get(method.getName());
    	if( mapping != null ){
    		dirtyByFieldName.put(mapping.getName(), true );
    	}
		return value;
	}
	
	private Object loadField( Object proxy, String name ) 
										throws IllegalArgumentException, 
												IllegalAccessException, 
												InvocationTargetException, 
												NoSuchMethodException, 
												SecurityException, 
												NoSuchFieldException{
		// The field is read directly rather than through its getter, so this check does not
		// re-enter onUnimplemented.
		JSQLFieldMapping fm = classMapping.getJSQLFieldMapping(name);
		Object existing = fm.getField().get(proxy);
		// A value that is already set is returned untouched, and with lazy loading off the null is
		// returned without a query.
		if( existing != null) return existing;
		if( ! lazyEnabled ) return existing;
		
		KeyLoader ki = null;
		//If this field is a joined field, the key is stored where the object points to
		if(fm.getJoinedFrom() != null){
			JSQLFieldMapping joinedFrom = fm.getJoinedFrom();
			ki = joinedFrom.getReverseJoinKey( (PersistentObject)proxy, Repo.tx() );
		}else{
			ki = keyInfoByFieldName.get(fm.getName());
		}
		
		if( ki != null){
			Class<?> ofClass = fm.getTypeAsClass();
			// The class stored with the key overrides the declared field type, so the query runs
			// against the recorded class.
			if( ki.ofClass != null) ofClass = ki.ofClass;
			try{
				log.info("Fetching singleton complex: "+ fm.getFullName() + " ("+fm.getTypeAsClass().getName()+")"+ " with key: "+ ki.key);
				Object value = JSQLQuery.getByKeyQuery(ofClass, ki.key).getObject();
				// The setter is used when one exists; otherwise the field is written reflectively.
				if( fm.hasSetMethod() ){
					fm.getSetMethod().invoke(proxy, value);
				}else{
					fm.getField().set(proxy, value);
				}
				return value;
			}catch( NoSuchObjectException e){
				log.warn("Stale key to: "+ofClass.getName()+":"+ki.key+" for field: "+((Proxy)proxy).getResolvedClass().getName()+"."+fm.getName()+
				  ".  Will be removed on update.");
				ki.key = null;
				return null;
			}
		}
		return null;
	}

	public boolean isLazyLoading(Proxy proxy, MethodProxy mProxy){
		return lazyEnabled;
	}
	
	/**
	 * Non-collection, non-map fields answer from a recorded flag when there is one. Otherwise
	 * lists and maps report their own dirty state, and any other field backed by a Java field
	 * counts as dirty; these early returns cache nothing. Example: after onAfterFetch clears the
	 * map, an object field "owner" returns true on every call until its setter records a flag.
	 */
	public boolean isDirty(String fieldName, Proxy proxy, MethodProxy mProxy) {
		if( fieldName.equals("permissions") ){
			log.debug("break");
		}
		JSQLFieldMapping mapping = classMapping.getJSQLFieldMapping(fieldName);
		
		boolean isCollection = mapping.isCollection();
		boolean isMap = mapping.isMap();
		if( !isCollection && !isMap && dirtyByFieldName.containsKey(fieldName) ){
			return dirtyByFieldName.get(fieldName);
		}
		
		// Only a mapping without a Java field, or a failed read, gets here, and true is then
		// cached.
		boolean isDirty = true;
		try{
			if( mapping.getField() != null ){
				Object proxyVal = mapping.get(proxy);
				if( proxyVal instanceof PersistentList ){
					isDirty = ((PersistentList)proxyVal).isDirty();
					return isDirty;	
				}
				if( proxyVal instanceof PersistentMap ){
					isDirty = ((PersistentMap)proxyVal).isDirty();
					return isDirty;	
				}
				return true;
			}
		}catch(Exception e){
			log.error(  "Unexpected error getting values", e);
		}
		
		dirtyByFieldName.put(fieldName, isDirty);
		return isDirty;
	}

	/**
	 * The key is recorded before the fetch decision so that loadField's non-joined branch can find
	 * it. Required fields load at once. So does a field with neither a getter nor a join, because
	 * without a getter onUnimplemented has no call to intercept for a lazy load.
	 */
	public void onLoadFieldKey( String fieldName, Object key, Class<?> ofClass, Proxy proxy, MethodProxy mProxy ){
		KeyLoader info = new KeyLoader(key, ofClass);
		keyInfoByFieldName.put( fieldName, info);
		JSQLFieldMapping fm = classMapping.getJSQLFieldMapping(fieldName);
		boolean fetch = false;
		if( fm.isRequired() ) fetch = true;
		else{
			if( fm.getGetMethodName() == null 
				&&
				fm.getJoinedFrom() == null 
			){
				fetch = true;
			}
		}
		if( fetch ){
			try {
				loadField( proxy, fieldName );
			} catch (Exception e){
				log.warn("Error loading field: "+fieldName+" from object: "+proxy.getClass().getName()+":"+((PersistentObject)proxy).getKey(), e);
			}
		}
	}

	public void onBeforeFetch(Transaction tx, Proxy proxy, MethodProxy mProxy) {
	}

	/**
	 * Lists and maps are written back to the field, and their contents are fetched only when the
	 * field is required; a single field joined from the other side is fetched through that join.
	 */
	public void onAfterFetch(Transaction tx, Proxy proxy, MethodProxy mProxy) {
		Iterator<FieldMapping> f = classMapping.getFieldMappings().iterator();
		while(f.hasNext()){
			JSQLFieldMapping curr = (JSQLFieldMapping)f.next();
			if( curr.getName().equals("modules") ){
				log.debug("break");
			}
			// required is a nullable Boolean, and null counts as not required.
			boolean fetch = curr.required!=null&&curr.required;
			if( curr.isComplex() ){
				try{
					if( curr.isCollection() ){
						PersistentList<?> cp = (PersistentList<?>)curr.get(proxy);
						if( fetch ){
							log.debug("Populating required collection: "+curr.getName());
							cp.fetch( tx );
							log.debug("break");
						}
						curr.set(proxy, cp);
					}else if( curr.isMap() ){
						PersistentMap<?,?> pm = (PersistentMap<?,?>)curr.get(proxy);
						if( fetch ){
							log.debug("Populating required map: "+curr.getName());
							pm.fetch( tx );
						}
						curr.set(proxy, pm);
					}else if( curr.isComplex() && curr.getJoinedFrom() != null){
						PersistentObject toPO = (PersistentObject)proxy;
						JSQLFieldMapping joinFrom = curr.getJoinedFrom();
						
						if( curr.isCollection() || curr.isMap() ){
							continue;
						}
						
						KeyLoader loader = joinFrom.getReverseJoinKey( toPO, tx );
						if( loader != null ){
							// A null result leaves the field as it was instead of clearing it.
							Object val = loader.fetch( tx );
							if( val != null ){
								curr.set(proxy, val);
							}
						}
					}
				}catch( Exception e ){
					log.error("Ignoring error fetching complex field: "+curr.getFullName()+" ("+curr.getTypeAsClass()+")", e);
				}
			}
		}
		// The dirty map is emptied only after every field is handled, so values written during
		// loading are not left flagged as changes.
		dirtyByFieldName.clear();
	}
	
	public void onBeforeUpdate(Transaction tx, Proxy proxy, MethodProxy mProxy) throws IllegalArgumentException, IllegalAccessException {
	}
	
	/**
	 * Before the holder is removed, every list and map is emptied and persisted empty, and a
	 * dependant single object is removed in the same transaction. Single references that are not
	 * dependant are left in place.
	 */
	public void onBeforeRemove(Transaction tx, Proxy proxy, MethodProxy mProxy) throws IllegalArgumentException {
		Iterator<FieldMapping> f = classMapping.getFieldMappings().iterator();
		while( f.hasNext() ){
			JSQLFieldMapping curr = (JSQLFieldMapping)f.next();
			if( curr.isComplex() ){
				try{
					if( curr.isCollection() ){
						PersistentList<?> cp = (PersistentList<?>)curr.get(proxy);
						cp.clear();
						cp.update(tx);
					}else if( curr.isMap() ){
						PersistentMap<?,?> asMap = (PersistentMap<?,?>)curr.get(proxy);
						asMap.clear();
						asMap.update(tx);
					}else if( curr.isDependant() ) {
						PersistentObject val = (PersistentObject)curr.get(proxy);
						if( val != null ) val.remove(tx);
					}
				}catch( Exception e ){
					log.error("Ignoring error removing complex field: "+curr.getFullName()+" ("+curr.getTypeAsClass()+")", e);
				}
			}
		}
	}

	/**
	 * Only complex fields backed by a Java field are visited, and joined fields are skipped.
	 * Dirtiness is asked through the proxy's ComplexFieldPersister interface.
	 */
	public void onAfterUpdate(boolean wasAdd, Transaction tx, Proxy proxy, MethodProxy mProxy) {
		for( JSQLFieldMapping currField : mappingByFieldName.values() ){
			try {
				if( currField.getName().equals("parent") ){
					log.debug("break");
				}
				if(currField.isComplex() && currField.getJoinedFrom() == null){
					boolean isDirty = ((ComplexFieldPersister)proxy).isDirty(currField.getName());
					if( isDirty ){
						Object fieldVal = currField.get(proxy);   //Don't use the get-method when setting this.
						if( fieldVal != null ){
							if( fieldVal instanceof PersistentList ){
								((PersistentList<?>)fieldVal).update(tx);
							}else if( fieldVal instanceof PersistentMap ){
								((PersistentMap<?, ?>)fieldVal).update(tx);
							}else if( fieldVal instanceof PersistentObject ){
								PersistentObject asPO = (PersistentObject)fieldVal;
								if( asPO.isTransient() ){  //If a complex field is assigned that is not yet persisted, store it
									asPO = tx.getConnection().add( asPO, tx );
								}
								// Refreshing the stored key means a later lazy load fetches the
								// object just written.
								KeyLoader info = new KeyLoader( asPO.getKey(), fieldVal.getClass() );
								keyInfoByFieldName.put( currField.getName(), info);
								// The holder's row gets the target's key and its resolved class
								// name. For example, key 7 of class a.B on holder 3 gives: update
								// <table> set <column>=7,<hierarchy column>='a.B' where id=3.
								String sql =  "update "+classMapping.table.name+" set "+currField.column.name+"="+asPO.getKey();
								sql += ","+currField.hierarchyColName+"='"+asPO.getResolvedClass().getName()+"'";
								sql += " where id="+((PersistentObject)proxy).getKey();
								if( log.isDebugEnabled() ){
									log.debug( "Setting Object Field: "+currField.getFullName()+"\n with sql: "+sql);
								}
								Connection conn = ((JDBCTransaction)tx).conn;
								PreparedStatement stmt = conn.prepareStatement(sql);
								try{
									stmt.executeUpdate();
								}finally{
									stmt.close();
								}
								// Each object-field write is committed on its own, right after its
								// statement.
								conn.commit();
							}else{
								log.debug("expected persistent object");
							}
						}
					}
				}
			}catch(Exception e){
				log.error(  "Error getting jsql object from field: "+currField.getFullName()+" for update", e);
			}
		}
		// Clearing drops the flags recorded by setters; afterwards single object fields fall back
		// to the value check in isDirty.
		dirtyByFieldName.clear();
	}

	public void onAfterRemove(Transaction tx, Proxy proxy, MethodProxy mProxy) {
		dirtyByFieldName.clear();
	}

	public void setDirty(String fieldName, Proxy proxy, MethodProxy mProxy) {
		dirtyByFieldName.put(fieldName, true);
	}

	/**
	 * This affects only later loads; fields that are already loaded keep their values.
	 */
	public void setLazyLoading(boolean enabled, Proxy proxy, MethodProxy mProxy){
		this.lazyEnabled = enabled;
	}
}
