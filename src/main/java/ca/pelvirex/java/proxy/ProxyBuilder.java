/*
 * A ProxyBuilder collects interceptors through addInterceptor and setDefaultCallback, then build
 * generates the subclass with cglib, makes one instance whose single callback is a Dispatcher,
 * copies the source's state in and only then switches the dispatcher on. The dispatcher routes
 * each call: Proxy's own two methods and toString first, then the added interceptors in order,
 * then the default callback, and finally the superclass method. Handler methods are found by
 * reflection once per interceptor class and method and kept in a static map.
 */
package ca.pelvirex.java.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Builds a proxy of an object: a new instance of a generated subclass of the object's class that
 * carries the object's non-transient field values (or, for a collection or map, its content), implements Proxy
 * and the interfaces of its interceptors, and hands its calls to them. Callers use the proxy in
 * place of the object.
 */
public class ProxyBuilder {

	private final Object source;
	private final Class<?> resolvedClass;
	private final List<CustomInterceptor> interceptors = new ArrayList<CustomInterceptor>();
	private CustomInterceptor defaultCallback;

	public ProxyBuilder(Object source) {
		this.source = source;
		this.resolvedClass = getResolvedClass(source);
		// A proxy built again keeps the interceptors, and so the state, of the one it replaces.
		if (source instanceof Proxy) {
			ProxyBuilder previous = ((Proxy) source).getCallbackHandler();
			interceptors.addAll(previous.interceptors);
			defaultCallback = previous.defaultCallback;
		}
	}

	public ProxyBuilder(Class<?> forClass) {
		this.source = null;
		this.resolvedClass = resolve(forClass);
	}

	private static Class<?> resolve(Class<?> c) {
		// Walks up while the class still implements Proxy, so a generated subclass of Foo resolves
		// to Foo.
		while (Proxy.class.isAssignableFrom(c) && c.getSuperclass() != null) {
			c = c.getSuperclass();
		}
		return c;
	}

	public static Class<?> getResolvedClass(Object o) {
		return o instanceof Proxy ? ((Proxy) o).getResolvedClass() : o.getClass();
	}

	public Class<?> getResolvedClass() {
		return resolvedClass;
	}

	/** False while a lazy interceptor of the proxy has yet to load its content. */
	public boolean isLoaded() {
		for (CustomInterceptor i : interceptors) {
			if (i instanceof LazyInterceptor && ((LazyInterceptor) i).needsLazyLoading()) {
				return false;
			}
		}
		return true;
	}

	public void addInterceptor(CustomInterceptor interceptor) {
		// Runs define() once, before build reads the interfaces or the dispatcher checks what the
		// interceptor claims.
		interceptor.ensureDefined();
		interceptors.add(interceptor);
	}

	public void setDefaultCallback(CustomInterceptor callback) {
		callback.ensureDefined();
		defaultCallback = callback;
	}

	@SuppressWarnings("unchecked")
	public Object build() {
		// The LinkedHashSet keeps Proxy first and drops an interface named by several
		// interceptors.
		Set<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
		ifaces.add(Proxy.class);
		for (CustomInterceptor i : all()) {
			for (Class<?> c : i.getImplemented()) {
				ifaces.add(c);
			}
		}
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(resolvedClass);
		enhancer.setInterfaces(ifaces.toArray(new Class<?>[0]));
		enhancer.setCallbackType(MethodInterceptor.class);
		Dispatcher dispatcher = new Dispatcher();
		Class<?> proxyClass = enhancer.createClass();
		Object proxy;
		try {
			// Registering the dispatcher on this thread during creation sends calls made by the
			// constructor to it, which while inactive runs the superclass code.
			Enhancer.registerCallbacks(proxyClass, new net.sf.cglib.proxy.Callback[] { dispatcher });
			java.lang.reflect.Constructor<?> c = proxyClass.getDeclaredConstructor();
			c.setAccessible(true);
			proxy = c.newInstance();
			((Factory) proxy).setCallback(0, dispatcher);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot proxy " + resolvedClass.getName() + ": it needs a no-arg constructor", e);
		} finally {
			// Clears the thread's callbacks, so later instances of this class made on the thread
			// don't pick up this dispatcher.
			Enhancer.registerCallbacks(proxyClass, null);
		}
		if (source != null) {
			copyFields(proxy);
			// Content goes through the proxy's own clear and addAll or putAll, because copyFields
			// skips the java. superclasses that hold it; these calls pass through the still
			// inactive dispatcher to the superclass methods.
			if (source instanceof Collection) {
				((Collection<Object>) proxy).clear();
				((Collection<Object>) proxy).addAll((Collection<Object>) source);
			} else if (source instanceof Map) {
				((Map<Object, Object>) proxy).clear();
				((Map<Object, Object>) proxy).putAll((Map<Object, Object>) source);
			}
		}
		// Switched on last, so construction and copying never reach an interceptor or set off a
		// lazy load.
		dispatcher.active = true;
		return proxy;
	}

	/**
	 * Copies the source's state: its fields but the transient ones, which keep what the proxy's
	 * constructor gave them. The JDK's own collection internals are rebuilt instead.
	 */
	private void copyFields(Object proxy) {
		boolean container = source instanceof Collection || source instanceof Map;
		for (Class<?> c = resolvedClass; c != null && c != Object.class; c = c.getSuperclass()) {
			// For a class Foo extending ArrayList, Foo's own fields are copied but ArrayList's are
			// skipped.
			if (container && c.getName().startsWith("java.")) {
				continue;
			}
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
					continue;
				}
				try {
					f.setAccessible(true);
					f.set(proxy, f.get(source));
				} catch (ReflectiveOperationException | RuntimeException e) {
					throw new IllegalStateException("Cannot copy " + f + " to its proxy", e);
				}
			}
		}
	}

	private List<CustomInterceptor> all() {
		List<CustomInterceptor> result = new ArrayList<CustomInterceptor>(interceptors);
		if (defaultCallback != null) {
			result.add(defaultCallback);
		}
		return result;
	}

	/** The proxy's one callback: hands each call to the interceptor that takes it. */
	private class Dispatcher implements MethodInterceptor {

		private boolean active = false;

		public Object intercept(Object obj, Method method, Object[] args, MethodProxy mProxy) throws Throwable {
			if (!active) {
				// Before activation, while the proxy is built and filled, every call runs the
				// superclass code.
				return mProxy.invokeSuper(obj, args);
			}
			Proxy proxy = (Proxy) obj;
			String name = method.getName();
			if (args.length == 0 && name.equals("getResolvedClass")) {
				return resolvedClass;
			}
			if (args.length == 0 && name.equals("getCallbackHandler")) {
				return ProxyBuilder.this;
			}
			if (args.length == 0 && name.equals("toString")) {
				List<CustomInterceptor> all = all();
				// toString goes to the first added interceptor, or to the default callback when
				// none was added; CustomInterceptor's toString(Proxy, MethodProxy) runs the
				// superclass method.
				return all.isEmpty() ? mProxy.invokeSuper(obj, args) : all.get(0).toString(proxy, mProxy);
			}
			// Interceptors are tried in the order added; the first one that has a handler for the
			// method, or lists it as a lazy trigger, ends the search.
			for (CustomInterceptor i : interceptors) {
				boolean trigger = i instanceof LazyInterceptor && ((LazyInterceptor) i).isTrigger(method);
				// claims checks the methods of the interceptor's declared interfaces; handlerFor
				// then needs a public method of the same name and parameters plus (Proxy,
				// MethodProxy), so a claimed method without one counts as unhandled.
				Method handler = i.claims(method) ? handlerFor(i, method) : null;
				if (handler != null) {
					// A trigger that this interceptor also handles loads the content first and
					// then runs the handler instead of the superclass method.
					if (trigger && ((LazyInterceptor) i).needsLazyLoading()) {
						((LazyInterceptor) i).lazyLoad(proxy, method, args);
					}
					return callHandler(i, handler, method, args, proxy, mProxy);
				}
				if (trigger) {
					// A trigger without a handler loads if needed, then runs the superclass
					// method.
					return ((LazyInterceptor) i).lazyLoader(proxy, method, args, mProxy);
				}
			}
			if (defaultCallback != null) {
				Method handler = defaultCallback.claims(method) ? handlerFor(defaultCallback, method) : null;
				if (handler != null) {
					return callHandler(defaultCallback, handler, method, args, proxy, mProxy);
				}
				// The default callback takes every call left, by default running the superclass
				// method.
				return defaultCallback.onUnimplemented(obj, method, args, mProxy);
			}
			if (Modifier.isAbstract(method.getModifiers())) {
				// An abstract method, such as one of an interceptor's interfaces with no handler,
				// has no superclass code to run.
				throw new UnsupportedOperationException(method + " is not handled by the proxy of " + resolvedClass.getName());
			}
			return mProxy.invokeSuper(obj, args);
		}
	}

	/** Handlers by interceptor class and method, looked up once; empty where there is none. */
	private static final Map<Class<?>, Map<Method, java.util.Optional<Method>>> handlers = new java.util.concurrent.ConcurrentHashMap<Class<?>, Map<Method, java.util.Optional<Method>>>();

	private static Method handlerFor(CustomInterceptor i, Method method) {
		return handlers.computeIfAbsent(i.getClass(), c -> new java.util.concurrent.ConcurrentHashMap<Method, java.util.Optional<Method>>())
				.computeIfAbsent(method, m -> {
					// For m(String) the handler is looked up as m(String, Proxy, MethodProxy)
					// among the interceptor class's public methods, inherited ones included.
					Class<?>[] params = Arrays.copyOf(m.getParameterTypes(), m.getParameterCount() + 2);
					params[params.length - 2] = Proxy.class;
					params[params.length - 1] = MethodProxy.class;
					try {
						Method handler = i.getClass().getMethod(m.getName(), params);
						handler.setAccessible(true);
						// Optional records a missing handler too, since a null result would leave
						// nothing in the map and the lookup would run again.
						return java.util.Optional.of(handler);
					} catch (NoSuchMethodException e) {
						return java.util.Optional.empty();
					}
				}).orElse(null);
	}

	private static Object callHandler(CustomInterceptor i, Method handler, Method method, Object[] args, Proxy proxy, MethodProxy mProxy) throws Throwable {
		Object[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = proxy;
		all[args.length + 1] = mProxy;
		Object result;
		try {
			result = handler.invoke(i, all);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		// A null result for a primitive return type becomes that type's zero value, such as 0 for
		// int or false for boolean.
		if (result == null && method.getReturnType().isPrimitive()) {
			return defaultOf(method.getReturnType());
		}
		return result;
	}

	private static Object defaultOf(Class<?> primitive) {
		if (primitive == boolean.class) {
			return false;
		}
		if (primitive == void.class) {
			return null;
		}
		if (primitive == char.class) {
			return '\0';
		}
		// A new one-element array of the primitive type holds its zero value, such as 0L for long;
		// void has no array type, so it is handled above.
		return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(primitive, 1), 0);
	}
}
