// Stand-in for the host: how a tree action (sorter, filter) is shown.
package com.intellij.ide.util.treeView.smartTree;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public interface ActionPresentation {
  @NotNull String getText();

  String getDescription();

  Icon getIcon();
}
