package ca.pelvirex.repository.util;

public class TypedPersistentObjectImpl implements TypedObject {
  private final Class thisClass;

  public TypedPersistentObjectImpl() {
    // Captured once at construction; getClass() here already yields the runtime subclass.
    thisClass = getClass();
  }

  public Class getActualClass() {
    return thisClass;
  }

  /**
   * Is the actual class the same as the resolved class.
   *
   * @return <code>true</code> if the actual class is the same as the resolved
   *         class.
   */
  public boolean isActualClass() {
    if (thisClass == getClass())
      return true;
    else
      return false;
  }
}
