/*
 * Test entity holding a name plus a random integer from 0 to 999, fixed when constructed.
 */
package test.ca.pelvirex.repository.paging;

public class PagedItem {

	private String name;

	private int random;
	
	protected PagedItem(){}
	
	public PagedItem(String name) {
		this.name = name;
		this.random = (int)(Math.random()*1000);
	}
	
	public String getName() {
		return name;
	}
	
	public int getRandom() {
		return random;
	}
	
	@Override
	public String toString() {
		return "item: " + name + " random: " + random;
	}
}
