/*
 * Holder whose fields each test one loading rule: first is marked required, second has a
 * conventional getter, third has a getter named by @GetMethod, and fourth has none.
 */
package test.ca.pelvirex.repository.lazy;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.Required;

import java.util.ArrayList;
import java.util.List;

public class MainObject {

	String name;
	@Required
	AnObject first;
	AnObject second;
	@GetMethod("getTheThird")
	AnObject third;
	AnObject fourth;

	List<BackObject> backs = new ArrayList<BackObject>();
	
	protected MainObject() { }
	public MainObject(String name,
		AnObject first,
		AnObject second,
		AnObject third,
		AnObject fourth,
		BackObject ... bos) {
		this.name = name;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		// Passing null explicitly for the varargs leaves backs empty instead of throwing.
		if (bos != null) {
			for (BackObject curr:bos){
				this.backs.add(curr);
			}
		}
	}
	
	public AnObject getSecond() {
		return second;
	}
	public AnObject getTheThird() {
		return third;
	}
	
	
}
