/*
 * Test entity owning a list of paged items; the test fills the list directly.
 */
package test.ca.pelvirex.repository.paging;

import java.util.ArrayList;
import java.util.List;

public class PagingHolder {
	
	final List<PagedItem> items = new ArrayList<PagedItem>();
		
	private String name;
	
	protected PagingHolder(){}
	
	public PagingHolder(String name) {
		this.name = name;
	}
	
}
