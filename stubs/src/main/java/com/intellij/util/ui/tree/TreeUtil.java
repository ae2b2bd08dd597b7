// Stand-in for the host: helpers for Swing trees.
package com.intellij.util.ui.tree;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TreeUtil {
  private TreeUtil() {
  }

  public static void expandAll(@NotNull JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }

  /** Binds the host's tree navigation keys (none here). */
  public static void installActions(@NotNull JTree tree) {
  }

  public static void selectPath(@NotNull JTree tree, @NotNull TreePath path) {
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  public static void moveUp(@NotNull JTree tree) {
    int row = tree.getLeadSelectionRow();
    if (row > 0) tree.setSelectionRow(row - 1);
  }

  public static void moveDown(@NotNull JTree tree) {
    int row = tree.getLeadSelectionRow();
    if (row < tree.getRowCount() - 1) tree.setSelectionRow(row + 1);
  }

  public static void promiseSelectFirst(@NotNull JTree tree) {
    if (tree.getRowCount() > 0) tree.setSelectionRow(0);
  }

  /** The path from the root of the node's tree down to the node. */
  public static @NotNull TreePath getPathFromRoot(@NotNull TreeNode node) {
    List<TreeNode> nodes = new ArrayList<>();
    for (TreeNode n = node; n != null; n = n.getParent()) nodes.add(n);
    Collections.reverse(nodes);
    return new TreePath(nodes.toArray());
  }

  /** Sorts the children of the node, and theirs, by the comparator. */
  public static void sortRecursively(@NotNull DefaultMutableTreeNode node, @NotNull Comparator<? super TreeNode> comparator) {
    List<TreeNode> children = new ArrayList<>();
    for (int i = 0; i < node.getChildCount(); i++) children.add(node.getChildAt(i));
    children.sort(comparator);
    node.removeAllChildren();
    for (TreeNode child : children) {
      node.add((DefaultMutableTreeNode)child);
      sortRecursively((DefaultMutableTreeNode)child, comparator);
    }
  }
}
