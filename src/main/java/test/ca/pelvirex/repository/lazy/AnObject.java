/*
 * Named value whose name text LazyLoaderTest searches for in XML dumps.
 */
package test.ca.pelvirex.repository.lazy;

public class AnObject {
	
	String name;
	
	protected AnObject() { }
	public AnObject(String name){
		this.name = name;
	}
	
}
