/*
 * Turns a collection held by a persistent object into a proxy that acts as a PersistentList. A
 * collection that is already a proxy and a PersistentList is reused as it is. Any other collection
 * gets a new proxy whose PersistentListInterceptor is bound to the holder and the field mapping.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.PersistentList;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.Collection;

import org.apache.log4j.Logger;

public class PersistentListBuilder {
	private static final Logger log = LogManager.declareLogger();
	private final Collection<?> collection;
    private final JSQLFieldMapping fieldMapping;
    private final PersistentObject holder;

	/**
	 * The arguments are only stored here; no proxy is created until build is called.
	 */
	public PersistentListBuilder(Collection<?> instance, PersistentObject holder, JSQLFieldMapping fieldMapping) {
		collection = instance;
		this.holder = holder;
		this.fieldMapping = fieldMapping;
	}	
	
	public PersistentList<?> build() {
		if(collection.getClass().getName().contains("JournaledList")){
			log.debug("break");
		}
		ProxyBuilder builder = null;
		PersistentList<?> result = null;
		// The instance must be both a proxy and a PersistentList to be reused; a PersistentList
		// that is not a proxy is still wrapped.
		if( collection instanceof Proxy && collection instanceof PersistentList ){
			result = (PersistentList<?>)collection;
		}else{
			builder = new ProxyBuilder( collection );
			builder.addInterceptor( new PersistentListInterceptor( holder, fieldMapping, collection ));
		}
		
		// When the collection's class has complex fields, a ComplexFieldInterceptor is added as
		// the default callback. For a reused proxy, this means building a new one from it, which
		// keeps its interceptors and its elements.
		JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet(ProxyBuilder.getResolvedClass(collection));
		if( cm.hasComplexFields() ){
			if(builder == null ){
				builder = new ProxyBuilder( collection );
			}
			builder.setDefaultCallback(new ComplexFieldInterceptor(   collection ));
		}
		
		if( builder != null ){
			result = (PersistentList<?>)builder.build();
		}
		
		// The input itself is returned only when it was already a proxy list and its class has no
		// complex fields.
		return result;
	}
}
