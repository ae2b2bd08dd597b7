// Stand-in for the host: a node of a simple tree, which names itself and lists its children.
package com.intellij.ui.treeStructure;

public abstract class SimpleNode {
  protected SimpleNode() {
  }

  public abstract SimpleNode[] getChildren();

  public Object[] getEqualityObjects() {
    return new Object[0];
  }

  public String getName() {
    return null;
  }
}
