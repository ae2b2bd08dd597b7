// Stand-in for the host: kinds of library roots.
package org.jetbrains.jps.model.library;

public class JpsOrderRootType {
  public static final JpsOrderRootType COMPILED = new JpsOrderRootType("COMPILED");
  public static final JpsOrderRootType SOURCES = new JpsOrderRootType("SOURCES");
  private final String myName;

  public JpsOrderRootType(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
