/*
 * The base view asks this class for each gulpfile node's children, rendering, persistent ids,
 * selection sets, jump targets and sort order. Node kinds are told apart by user object: a
 * GulpfileStructure for a file, a GulpTask for a task, or the placeholder string for a file with
 * no tasks. getTask is the shared way to read a task from a node.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtTree;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree of gulpfiles, each with its tasks, in the order `gulp --tasks` lists them, as leaf nodes.
 */
public class GulpTaskTreeView extends JsbtTaskTreeView {
  /**
   * A plain string user object, so getTask gives null for it and such a node never counts as a
   * task.
   */
  private static final String NO_TASKS_FOUND = "No tasks found";

  public GulpTaskTreeView(@NotNull GulpService service, @NotNull Project project, @Nullable String layoutPlace) {
    super(service, project, layoutPlace);
  }

  @Override
  protected void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileNode, @NotNull JsbtFileStructure structure) {
    // The structure passed in must be a GulpfileStructure, or the cast fails.
    List<GulpTask> tasks = ((GulpfileStructure)structure).getTasks();
    for (GulpTask task : tasks) {
      // allowsChildren false makes each task a leaf.
      buildfileNode.add(new DefaultMutableTreeNode(task, false));
    }
    // A file node thus holds either its tasks or this single placeholder.
    if (tasks.isEmpty()) {
      buildfileNode.add(new DefaultMutableTreeNode(NO_TASKS_FOUND, false));
    }
  }

  @Override
  protected boolean hasTaskNodes(@NotNull DefaultMutableTreeNode buildfileTreeNode) {
    // True at the first child holding a GulpTask, so a file that shows only the placeholder gives
    // false.
    for (int i = 0; i < buildfileTreeNode.getChildCount(); i++) {
      if (getTask(buildfileTreeNode.getChildAt(i)) != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void customizeCell(@NotNull Project project, @NotNull ColoredTreeCellRenderer renderer, @NotNull DefaultMutableTreeNode node) {
    GulpfileStructure structure = JsbtTree.getUserObject(node, GulpfileStructure.class);
    GulpTask task = getTask(node);
    // File nodes show the gulpfile's path relative to the project.
    if (structure != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.Gulp16);
      renderer.append(JsbtUtil.getRelativePath(project, structure.getBuildfile()));
    }
    else if (task != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.BuildToolTask);
      renderer.append(task.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
    else if (NO_TASKS_FOUND.equals(node.getUserObject())) {
      renderer.append(NO_TASKS_FOUND, SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }
  }

  @Nullable
  @Override
  protected String getPersistentId(@NotNull DefaultMutableTreeNode node) {
    GulpfileStructure structure = JsbtTree.getUserObject(node, GulpfileStructure.class);
    if (structure != null) {
      // Files are keyed by their path and tasks by their bare name; other nodes have no id.
      return structure.getBuildfile().getPath();
    }
    GulpTask task = getTask(node);
    return task != null ? task.getName() : null;
  }

  @Override
  protected String getPresentableTaskName(@NotNull DefaultMutableTreeNode node) {
    GulpTask task = getTask(node);
    return task != null ? task.getName() : null;
  }

  /** Only the tasks of one gulpfile make a set; a selection of anything else gives null. */
  @Nullable
  @Override
  protected JsbtTaskSet createTaskSetFromSelectedNodes() {
    GulpfileStructure resultStructure = null;
    List<String> taskNames = new ArrayList<>();
    for (DefaultMutableTreeNode node : getSelectedNodes()) {
      GulpTask task = getTask(node);
      // Tasks build and watch of one gulpfile give a set of that file with both names; adding a
      // task of another file, or any non-task node, gives null. Structures are compared by
      // identity.
      if (task == null || (resultStructure != null && resultStructure != task.getStructure())) {
        return null;
      }
      resultStructure = task.getStructure();
      taskNames.add(task.getName());
    }
    // An empty selection leaves the structure null and so gives null.
    return resultStructure != null ? new JsbtTaskSet(resultStructure, taskNames) : null;
  }

  @Nullable
  @Override
  protected OpenFileDescriptor createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node) {
    GulpTask task = getTask(node);
    // Opens the task's gulpfile without a position inside it.
    return task != null ? new OpenFileDescriptor(project, task.getStructure().getBuildfile()) : null;
  }

  /** By name for task nodes in the NAME mode; otherwise 0, so the sort keeps the listed order. */
  @Override
  protected int compareNodes(@NotNull DefaultMutableTreeNode node1, @NotNull DefaultMutableTreeNode node2,
                             @NotNull JsbtSortingMode sortingMode) {
    GulpTask task1 = getTask(node1);
    GulpTask task2 = getTask(node2);
    if (sortingMode != JsbtSortingMode.NAME || task1 == null || task2 == null) return 0;
    // Case is ignored, so "Assets" sorts before "build".
    return task1.getName().compareToIgnoreCase(task2.getName());
  }

  @Nullable
  private static GulpTask getTask(@Nullable Object node) {
    // Takes Object because getChildAt returns a TreeNode; null or any other type gives null.
    return node instanceof DefaultMutableTreeNode ? JsbtTree.getUserObject((DefaultMutableTreeNode)node, GulpTask.class) : null;
  }
}
