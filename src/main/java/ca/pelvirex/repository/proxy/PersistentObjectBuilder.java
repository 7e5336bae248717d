/*
 * Turns an object into a PersistentObject proxy and returns an object that already is one as it
 * stands. When the class mapping has complex fields, a ComplexFieldInterceptor becomes the default
 * callback, which builds a new proxy even for an object that already implements PersistentObject.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.util.PersistentObject;

public class PersistentObjectBuilder {

	private final Object object;
	public PersistentObjectBuilder(Object incomplete) {
		this.object = incomplete;
	}
	
	@SuppressWarnings("unchecked")
	public <E> E build() {
		ProxyBuilder builder = null;
		PersistentObject result = null;
		if ( object instanceof PersistentObject ) {
			result = (PersistentObject) object;
		} else {
			builder = new ProxyBuilder(object);
			builder.addInterceptor( new PersistentObjectInterceptor() );
		}
		
		JSQLClassMapping cm = JSQLMappings.getJSQLMappingQuiet(ProxyBuilder.getResolvedClass(object));
		
		if ( cm.hasComplexFields() ) {
			if ( builder == null ) {
				// Only instantiate the builder if we havent already created it
				builder = new ProxyBuilder(object);
			}
			builder.setDefaultCallback(new ComplexFieldInterceptor(object));
		}
		
		if (builder != null) {
			result = (PersistentObject) builder.build();
		}
		
		// The result is cast unchecked to whatever type the caller expects.
		return (E) result;
	}
	
}
