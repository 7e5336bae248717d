/*
 * Plain object to be augmented, holding the name that the tests query by and then rename.
 */
package test.ca.pelvirex.repository.augment;

public class SampleAugmented {

	private String name;
	
	protected SampleAugmented() { this.name = null; }
	
	public SampleAugmented(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
