// Stand-in for the host: the placeholder row of a tree node whose children are being loaded.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.tree.DefaultMutableTreeNode;

public class LoadingNode extends DefaultMutableTreeNode {
  public LoadingNode() {
    super(getText());
  }

  public static @NotNull String getText() {
    return "loading...";
  }
}
