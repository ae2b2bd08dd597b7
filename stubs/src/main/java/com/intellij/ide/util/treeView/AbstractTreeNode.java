// Stand-in for the host: a node of a tree view, holding a value.
package com.intellij.ide.util.treeView;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTreeNode<T> {
  private final T myValue;

  protected AbstractTreeNode(@Nullable T value) {
    myValue = value;
  }

  public final @Nullable T getValue() {
    return myValue;
  }
}
