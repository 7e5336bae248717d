/*
 * A plain record whose name is its simple class name plus a shared counter (TestObject0,
 * TestObject1, and so on). Its intVal holds the creation time in milliseconds.
 */
package test.ca.pelvirex.repository;

import java.util.Date;

public class TestObject {

  private static int seq = 0;

  public String name;
  public Date dateVal = new Date();
  public long intVal = dateVal.getTime();

  public TestObject() {
    name = getClass().getSimpleName() + seq++;
  }
  
}
