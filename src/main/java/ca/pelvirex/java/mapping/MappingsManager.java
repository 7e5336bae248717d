/*
 * Keeps one lazily created mappings object per mappings class, so callers asking for the same kind
 * share one instance; a failure to create it surfaces as an unchecked MappingException.
 */
package ca.pelvirex.java.mapping;

import ca.pelvirex.java.reflect.ReflectionCache;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance of each kind of mappings.
 */
public class MappingsManager {

	private static final Map<Class<?>, MappingsImpl> mappings = new HashMap<Class<?>, MappingsImpl>();

	public static synchronized MappingsImpl getMappings(Class<? extends MappingsImpl> kind) {
		MappingsImpl result = mappings.get(kind);
		if (result == null) {
			try {
				// construct(true) also finds a non-public no-arg constructor, such as the
				// protected one of MappingsImpl.
				result = ReflectionCache.getCache(kind).construct(true);
			} catch (InstantiationException e) {
				throw new MappingException("Cannot create mappings: " + kind.getName(), e);
			}
			mappings.put(kind, result);
		}
		return result;
	}
}
