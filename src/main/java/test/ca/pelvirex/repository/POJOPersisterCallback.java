/*
 * cglib interceptor that answers calls named getKey itself and sends every other call on to the
 * superclass implementation, printing the method name before and after.
 */
package test.ca.pelvirex.repository;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class POJOPersisterCallback implements MethodInterceptor {

	private final Object pojo;
	
	public POJOPersisterCallback(final Object pojo) {
		this.pojo = pojo;
	}
	
	/* (non-Javadoc)
	 * @see net.sf.cglib.proxy.MethodInterceptor#intercept(java.lang.Object, java.lang.reflect.Method, java.lang.Object[], net.sf.cglib.proxy.MethodProxy)
	 */
	@Override
	public Object intercept(final Object instance, final Method method,
		final Object[] arguments, final MethodProxy mProxy) throws Throwable {
		// Matched by name only, so any getKey overload gets the fixed key and never reaches the
		// superclass.
		if (method.getName().equals("getKey")) {
			return getKey();
		}
		System.out.println("Invoking: " + method.getName());
		// invokeSuper runs the proxied class's own method; calling method.invoke on instance would
		// pass through this interceptor again.
		final Object result = mProxy.invokeSuper(instance, arguments);
		System.out.println("Invoked: " + method.getName());
		return result;
	}

	/**
	 * TODO:  Store a OID in the object instance
	 */
	private Object getKey() {
		return "awrappedkey";
	}
}
