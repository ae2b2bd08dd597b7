// Stand-in for the host: a node of a structure tree.
package com.intellij.ide.util.treeView.smartTree;

import org.jetbrains.annotations.NotNull;

public interface TreeElement {
  default TreeElement @NotNull [] getChildren() {
    return new TreeElement[0];
  }
}
