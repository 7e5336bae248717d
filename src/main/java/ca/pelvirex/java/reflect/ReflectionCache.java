/*
 * Keeps one ReflectionCache per class in a static concurrent map, created by getCache on first
 * request. Each cache reads the class's serialVersionUID and declared methods once, builds
 * instances through its constructors, and hands out methods and constructors, made accessible once
 * setUseAccessibility has been called.
 */
package ca.pelvirex.java.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection on one class, kept per class.
 */
public class ReflectionCache<T> {

	/**
	 * Entries are never removed, so each class stays referenced for the life of this map.
	 */
	private static final Map<Class<?>, ReflectionCache<?>> caches = new ConcurrentHashMap<Class<?>, ReflectionCache<?>>();

	private final Class<T> forClass;
	private boolean useAccessibility = false;
	private Method[] declaredMethods;
	private Long version;
	private boolean versionRead = false;

	private ReflectionCache(Class<T> forClass) {
		this.forClass = forClass;
	}

	@SuppressWarnings("unchecked")
	public static <T> ReflectionCache<T> getCache(Class<T> forClass) {
		// computeIfAbsent gives concurrent callers for the same class the same cache.
		return (ReflectionCache<T>) caches.computeIfAbsent(forClass, c -> new ReflectionCache<Object>((Class<Object>) c));
	}

	/** True when the class can be assigned to type: it is, extends or implements it. */
	public boolean eventuallyImplements(Class<?> type) {
		return type.isAssignableFrom(forClass);
	}

	public boolean eventuallyExtends(Class<?> type) {
		// The same test as eventuallyImplements, for classes and interfaces alike.
		return type.isAssignableFrom(forClass);
	}

	public boolean isAbstract() {
		return Modifier.isAbstract(forClass.getModifiers());
	}

	public boolean isInterface() {
		return forClass.isInterface();
	}

	/** The value of the class's own static serialVersionUID, or null where it has none. */
	public synchronized Long getVersion() {
		// versionRead keeps a class without the field from being searched again on each call.
		if (!versionRead) {
			versionRead = true;
			try {
				Field f = forClass.getDeclaredField("serialVersionUID");
				if (Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					version = ((Number) f.get(null)).longValue();
				}
			} catch (NoSuchFieldException e) {
				version = null;
			} catch (IllegalAccessException e) {
				version = null;
			}
		}
		return version;
	}

	/** Makes the members handed out later accessible. */
	public void setUseAccessibility() {
		// Affects getConstructor, getDeclaredMethod and getMethod only; construct and
		// getAnyFirstNamedMethod make members accessible regardless.
		useAccessibility = true;
	}

	public T construct() throws InstantiationException {
		return construct(false);
	}

	/** A new instance by the no-arg constructor; nonPublic allows one that is not public. */
	public T construct(boolean nonPublic) throws InstantiationException {
		return construct(new Class<?>[0], new Object[0], nonPublic);
	}

	public T construct(Class<?>[] types, Object[] args) throws InstantiationException {
		return construct(types, args, false);
	}

	private T construct(Class<?>[] types, Object[] args, boolean nonPublic) throws InstantiationException {
		try {
			// nonPublic searches the class's own constructors of any visibility; otherwise only
			// its public ones are searched.
			Constructor<T> c = nonPublic ? forClass.getDeclaredConstructor(types) : forClass.getConstructor(types);
			// Applied either way, so a public constructor of a non-public class can still be
			// called.
			c.setAccessible(true);
			return c.newInstance(args);
		} catch (InvocationTargetException e) {
			// The constructor's own exception becomes the cause, rather than the reflection
			// wrapper around it.
			throw instantiationError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw instantiationError(e);
		} catch (RuntimeException e) {
			throw instantiationError(e);
		}
	}

	private InstantiationException instantiationError(Throwable cause) {
		InstantiationException result = new InstantiationException("Cannot create: " + forClass.getName() + ": " + cause);
		result.initCause(cause);
		return result;
	}

	/** The first method of that name, of any parameters and visibility, superclasses included. */
	public Method getAnyFirstNamedMethod(String name) throws NoSuchMethodException {
		// Searches the class first, then each superclass; within one class the order is that of
		// getDeclaredMethods, so with overloads any one of them may be returned.
		for (Class<?> c = forClass; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new NoSuchMethodException(forClass.getName() + "." + name);
	}

	public Method getDeclaredMethod(String name, Class<?>... types) throws NoSuchMethodException {
		return accessible(forClass.getDeclaredMethod(name, types));
	}

	public Constructor<T> getConstructor(Class<?>... types) throws NoSuchMethodException {
		// With accessibility on, any declared constructor is found; otherwise only public ones
		// are.
		Constructor<T> c = useAccessibility ? forClass.getDeclaredConstructor(types) : forClass.getConstructor(types);
		if (useAccessibility) {
			c.setAccessible(true);
		}
		return c;
	}

	public synchronized Method[] getDeclaredMethods() {
		if (declaredMethods == null) {
			declaredMethods = forClass.getDeclaredMethods();
		}
		// A fresh clone on each call, so a caller changing the array leaves the cached one
		// unchanged.
		return declaredMethods.clone();
	}

	public Method getMethod(String name, Class<?>... types) throws NoSuchMethodException {
		return accessible(forClass.getMethod(name, types));
	}

	private Method accessible(Method m) {
		if (useAccessibility) {
			m.setAccessible(true);
		}
		return m;
	}
}
