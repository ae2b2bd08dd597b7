// Stand-in for the host: a filter of a structure tree.
package com.intellij.ide.util.treeView.smartTree;

import org.jetbrains.annotations.NotNull;

public interface Filter {
  Filter[] EMPTY_ARRAY = new Filter[0];

  boolean isVisible(TreeElement treeNode);

  boolean isReverted();

  @NotNull ActionPresentation getPresentation();

  @NotNull String getName();
}
