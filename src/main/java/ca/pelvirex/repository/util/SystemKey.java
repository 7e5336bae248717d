package ca.pelvirex.repository.util;

public class SystemKey {
  private Object id;

  public SystemKey(Object id) {
    this.id = id;
  }

  /**
   * Compares the wrapped id directly with the argument.
   */
  public boolean equals(Object arg0) {
    return id.equals(arg0);
  }

  public String toString() {
    return (String) id;
  }
}
