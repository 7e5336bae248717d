/*
 * A flag for whether an object loads its content lazily, with a getter and a setter.
 */
package ca.pelvirex.java.proxy;

public interface LazyLoading {

	boolean isLazyLoading();

	void setLazyLoading(boolean enabled);
}
