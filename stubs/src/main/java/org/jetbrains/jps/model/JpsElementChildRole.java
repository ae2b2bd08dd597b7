// Stand-in for the host: the key under which a child element is kept in a model element's container.
package org.jetbrains.jps.model;

public class JpsElementChildRole<E extends JpsElement> {
  private final String myName;

  public JpsElementChildRole(String name) {
    myName = name;
  }

  public static <E extends JpsElement> JpsElementChildRole<E> create(String name) {
    return new JpsElementChildRole<>(name);
  }

  @Override
  public String toString() {
    return myName;
  }
}
