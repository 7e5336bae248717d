/*
 * An AbstractItem subtype with one length-annotated description string; SampleObject puts one
 * second in its absItems list.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.annotations.StringLength;

public class SecondItem extends AbstractItem {

  private static final long serialVersionUID = 2;
  
  @StringLength(128) public String secondItemDesc;
  
  protected SecondItem() {
    
  }
  
  public SecondItem(String desc) {
    this.secondItemDesc = desc;
  }

}
