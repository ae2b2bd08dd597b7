// Stand-in for the host: a kind of library roots.
package com.intellij.openapi.roots;

public class OrderRootType {
  public static final OrderRootType CLASSES = new OrderRootType();
  public static final OrderRootType SOURCES = new OrderRootType();
  public static final OrderRootType DOCUMENTATION = new OrderRootType();
}
