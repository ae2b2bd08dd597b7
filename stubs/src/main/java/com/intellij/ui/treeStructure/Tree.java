// Stand-in for the host: a tree component.
package com.intellij.ui.treeStructure;

import com.intellij.util.ui.StatusText;

import javax.swing.JTree;

public class Tree extends JTree {
  private final StatusText myEmptyText = new StatusText();

  /** Whether the tree paints a busy marker (nothing is painted here). */
  public void setPaintBusy(boolean paintBusy) {
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }
}
