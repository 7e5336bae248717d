package ca.pelvirex.repository.util;

public class SystemKey {
  private Object id;

  public SystemKey(Object id) {
    this.id = id;
  }

  /**
   * Equal to another SystemKey that wraps an equal id.
   */
  public boolean equals(Object other) {
    return other instanceof SystemKey && id.equals(((SystemKey) other).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return (String) id;
  }
}
