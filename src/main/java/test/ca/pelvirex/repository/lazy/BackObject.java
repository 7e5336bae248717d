/*
 * Element of MainObject.backs whose holder is joined back from that list; a static counter numbers
 * each new instance's name.
 */
package test.ca.pelvirex.repository.lazy;

import ca.pelvirex.java.annotations.JoinedFrom;

public class BackObject {

	private static int count = 0;
	@JoinedFrom("backs")
	MainObject holder;
	private final String name = "backobject-"+ (++count);
	
	public MainObject getHolder() {
		return holder;
	}
}
