package ca.pelvirex.java.proxy;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Handles calls on a proxy. The interfaces an interceptor implements are added to the proxy, and
 * a call of one of their methods goes to the interceptor's public method of the same name and
 * parameters followed by (Proxy, MethodProxy). Other calls reach onUnimplemented when this is the
 * proxy's default callback.
 */
public abstract class CustomInterceptor implements MethodInterceptor {

	/** Each implemented interface, and whether its inherited methods are handled too. */
	private final Map<Class<?>, Boolean> implemented = new LinkedHashMap<Class<?>, Boolean>();
	private boolean defined = false;
	private final Map<Method, Boolean> claimed = new java.util.concurrent.ConcurrentHashMap<Method, Boolean>();

	/** Declares, through implement(), the interfaces handled. */
	protected abstract void define();

	final void ensureDefined() {
		if (!defined) {
			defined = true;
			define();
		}
	}

	protected void implement(Class<?> iface) {
		implement(iface, false);
	}

	/** Adds the interface to the proxy; withInherited also handles its super-interfaces' methods. */
	protected void implement(Class<?> iface, boolean withInherited) {
		implemented.put(iface, withInherited);
	}

	Iterable<Class<?>> getImplemented() {
		return implemented.keySet();
	}

	/** Whether this interceptor takes calls of the method; worked out once a method. */
	boolean claims(Method m) {
		return claimed.computeIfAbsent(m, method -> {
			for (Map.Entry<Class<?>, Boolean> e : implemented.entrySet()) {
				for (Method own : (e.getValue() ? e.getKey().getMethods() : e.getKey().getDeclaredMethods())) {
					if (own.getName().equals(method.getName()) && java.util.Arrays.equals(own.getParameterTypes(), method.getParameterTypes())) {
						return true;
					}
				}
			}
			return false;
		});
	}

	/** Calls of methods that no handler takes; by default the object's own method. */
	protected Object onUnimplemented(Object proxy, Method method, Object[] args, MethodProxy mProxy) throws Throwable {
		return mProxy.invokeSuper(proxy, args);
	}

	public String toString(Proxy proxy, MethodProxy mProxy) throws Throwable {
		return (String) mProxy.invokeSuper(proxy, new Object[0]);
	}

	public Object intercept(Object proxy, Method method, Object[] args, MethodProxy mProxy) throws Throwable {
		return onUnimplemented(proxy, method, args, mProxy);
	}
}
