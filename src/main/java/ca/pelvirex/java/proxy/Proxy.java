package ca.pelvirex.java.proxy;

/**
 * Implemented by every object that ProxyBuilder builds.
 */
public interface Proxy {

	/** The class the proxy stands for, never the generated one. */
	Class<?> getResolvedClass();

	/** The builder whose interceptors handle this proxy's calls. */
	ProxyBuilder getCallbackHandler();
}
