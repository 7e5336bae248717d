package ca.pelvirex.java.proxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.cglib.proxy.MethodProxy;

/**
 * An interceptor that loads its proxy's content before the first call of one of its trigger
 * methods.
 */
public abstract class LazyInterceptor extends CustomInterceptor {

	private final List<Method> triggers = new ArrayList<Method>();
	private boolean fullyLoaded = false;

	@Override
	protected void define() {
	}

	/** Calls of methods with this name and parameters load the content first. */
	protected void defineLazyTrigger(Method m) {
		triggers.add(m);
	}

	boolean isTrigger(Method m) {
		for (Method t : triggers) {
			if (t.getName().equals(m.getName()) && Arrays.equals(t.getParameterTypes(), m.getParameterTypes())) {
				return true;
			}
		}
		return false;
	}

	public Object lazyLoader(Proxy proxy, Method method, Object[] params, MethodProxy mProxy) throws Throwable {
		if (needsLazyLoading()) {
			lazyLoad(proxy, method, params);
		}
		return mProxy.invokeSuper(proxy, params);
	}

	protected boolean needsLazyLoading() {
		return !fullyLoaded;
	}

	protected void setFullyLoaded(boolean fullyLoaded) {
		this.fullyLoaded = fullyLoaded;
	}

	protected abstract void lazyLoad(Proxy proxy, Method trigger, Object[] params) throws Exception;
}
