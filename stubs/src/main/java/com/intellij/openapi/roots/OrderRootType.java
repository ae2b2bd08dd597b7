// Stand-in for the host: a kind of library roots.
package com.intellij.openapi.roots;

public class OrderRootType {
  public static final OrderRootType CLASSES = new OrderRootType("CLASSES");
  public static final OrderRootType SOURCES = new OrderRootType("SOURCES");
  public static final OrderRootType DOCUMENTATION = new OrderRootType("DOCUMENTATION");
  private final String myName;

  protected OrderRootType(String name) {
    myName = name;
  }

  /** The name under which roots of this kind are saved. */
  public String name() {
    return myName;
  }
}
