// Stand-in for the host: finds tree rows by typed text (no typing here).
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import java.util.function.Function;

public class TreeSpeedSearch {
  public TreeSpeedSearch(@NotNull JTree tree, @NotNull Function<? super TreePath, String> toString, boolean canExpand) {
  }
}
