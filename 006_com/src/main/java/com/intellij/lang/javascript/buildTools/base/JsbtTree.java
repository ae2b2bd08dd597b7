package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.project.Project;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of a task tree view: buildfile nodes (holding a {@link JsbtFileStructure}) with their task nodes.
 */
public class JsbtTree extends Tree {
  private final JsbtTaskTreeView myTaskTreeView;

  public JsbtTree(@NotNull Project project, @NotNull DefaultTreeModel model, @NotNull JsbtTaskTreeView taskTreeView) {
    myTaskTreeView = taskTreeView;
    setModel(model);
  }

  @NotNull
  public JsbtTaskTreeView getTaskTreeView() {
    return myTaskTreeView;
  }

  /** The node's user object if it is of the class, else null (also for no node). */
  @Nullable
  public static <T> T getUserObject(@Nullable DefaultMutableTreeNode node, @NotNull Class<T> userObjectClass) {
    return node != null ? ObjectUtils.tryCast(node.getUserObject(), userObjectClass) : null;
  }

  /** The last node of the path if it is a DefaultMutableTreeNode, else null. */
  @Nullable
  public static DefaultMutableTreeNode toNode(@Nullable TreePath path) {
    return path != null ? ObjectUtils.tryCast(path.getLastPathComponent(), DefaultMutableTreeNode.class) : null;
  }

  /** The selected nodes of the tree in selection order. */
  @NotNull
  public static List<DefaultMutableTreeNode> getSelectedNodes(@NotNull Tree tree) {
    TreePath[] paths = tree.getSelectionPaths();
    List<DefaultMutableTreeNode> nodes = new ArrayList<>();
    if (paths != null) {
      for (TreePath path : paths) {
        DefaultMutableTreeNode node = toNode(path);
        if (node != null) {
          nodes.add(node);
        }
      }
    }
    return nodes;
  }
}
