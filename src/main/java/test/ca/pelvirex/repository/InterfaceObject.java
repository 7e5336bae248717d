/*
 * Interface with a single string getter, implemented by ImplObject and AnotherImplObject.
 */
package test.ca.pelvirex.repository;

public interface InterfaceObject {
	
	String getValue();
}
