// Stand-in for the host: the structure of a tree of simple nodes, given by its root.
package com.intellij.ui.treeStructure;

public abstract class SimpleTreeStructure {
  protected SimpleTreeStructure() {
  }

  public abstract Object getRootElement();
}
