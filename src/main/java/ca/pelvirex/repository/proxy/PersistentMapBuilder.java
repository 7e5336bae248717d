/*
 * Wraps a plain map in a proxy whose PersistentMapInterceptor ties it to one field of its holder
 * object.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.util.PersistentMap;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.Map;

public class PersistentMapBuilder
{
	private final Map<?, ?>            map;
	private final JSQLFieldMapping fieldMapping;
	private final PersistentObject     holder;

	public PersistentMapBuilder(Map<?, ?> instance,
																PersistentObject holder,
																JSQLFieldMapping curr) {
		this.map = instance;
		this.fieldMapping = curr;
		this.holder = holder;
	}

	/**
	 * Each call builds a new proxy with a new interceptor over the same map instance.
	 */
	public PersistentMap<?, ?> build()
	{
		ProxyBuilder builder = new ProxyBuilder(map);
		builder.addInterceptor(new PersistentMapInterceptor(holder, fieldMapping));
		return (PersistentMap<?, ?>) builder.build();
	}

}
