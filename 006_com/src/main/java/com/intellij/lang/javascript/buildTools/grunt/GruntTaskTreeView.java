/*
 * Fills and draws a JsbtTaskTreeView for grunt. Each gruntfile node gets one leaf per task, and
 * the view supplies cell text, persistent ids, runnable task sets and jump-to-source targets.
 * Every task leaf holds a TaskNode that pairs the task with its GruntfileStructure. getTaskNode is
 * how each method tells task leaves apart from gruntfile nodes and from the placeholder, whose
 * user object is the NO_TASKS_FOUND string. Sorting by name reorders task leaves only; every other
 * pair of nodes compares equal.
 */
package com.intellij.lang.javascript.buildTools.grunt;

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
 * Tree of gruntfiles, each with its tasks, in the order `grunt --help` lists them, as leaf nodes; a task node shows
 * the task's description grayed.
 */
public class GruntTaskTreeView extends JsbtTaskTreeView {
  /**
   * This string is both the placeholder node's user object and its label, and customizeCell
   * recognizes the node by equality with it.
   */
  private static final String NO_TASKS_FOUND = "No tasks found";

  public GruntTaskTreeView(@NotNull GruntService service, @NotNull Project project, @Nullable String layoutPlace) {
    super(service, project, layoutPlace);
  }

  @Override
  protected void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileNode, @NotNull JsbtFileStructure structure) {
    // The base view must pass structures from the grunt service here; any other type throws
    // ClassCastException.
    GruntfileStructure gruntfileStructure = (GruntfileStructure)structure;
    for (GruntfileStructure.Task task : gruntfileStructure.getTasks()) {
      // Passing false makes each task node unable to take children.
      buildfileNode.add(new DefaultMutableTreeNode(new TaskNode(gruntfileStructure, task), false));
    }
    // The placeholder makes an empty gruntfile still show a line. hasTaskNodes ignores it because
    // its user object is not a TaskNode.
    if (gruntfileStructure.getTasks().isEmpty()) {
      buildfileNode.add(new DefaultMutableTreeNode(NO_TASKS_FOUND, false));
    }
  }

  @Override
  protected boolean hasTaskNodes(@NotNull DefaultMutableTreeNode buildfileTreeNode) {
    // A gruntfile whose only child is the placeholder gives false.
    for (int i = 0; i < buildfileTreeNode.getChildCount(); i++) {
      if (getTaskNode(buildfileTreeNode.getChildAt(i)) != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void customizeCell(@NotNull Project project, @NotNull ColoredTreeCellRenderer renderer, @NotNull DefaultMutableTreeNode node) {
    GruntfileStructure structure = JsbtTree.getUserObject(node, GruntfileStructure.class);
    TaskNode taskNode = getTaskNode(node);
    // Gruntfile nodes are tested first and are labelled with the gruntfile's path as JsbtUtil
    // gives it relative to the project.
    if (structure != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.Grunt.Grunt);
      renderer.append(JsbtUtil.getRelativePath(project, structure.getBuildfile()));
    }
    else if (taskNode != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.BuildToolTask);
      renderer.append(taskNode.myTask.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
      // Two spaces separate the name from the grayed description, as in "build  Builds the app.";
      // an empty description adds nothing.
      if (!taskNode.myTask.getDescription().isEmpty()) {
        renderer.append("  " + taskNode.myTask.getDescription(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
      }
    }
    else if (NO_TASKS_FOUND.equals(node.getUserObject())) {
      renderer.append(NO_TASKS_FOUND, SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }
  }

  @Nullable
  @Override
  protected String getPersistentId(@NotNull DefaultMutableTreeNode node) {
    GruntfileStructure structure = JsbtTree.getUserObject(node, GruntfileStructure.class);
    if (structure != null) {
      // A gruntfile is identified by its path and a task by its name alone, so same-named tasks in
      // two gruntfiles get equal ids.
      return structure.getBuildfile().getPath();
    }
    TaskNode taskNode = getTaskNode(node);
    return taskNode != null ? taskNode.myTask.getName() : null;
  }

  @Override
  protected String getPresentableTaskName(@NotNull DefaultMutableTreeNode node) {
    TaskNode taskNode = getTaskNode(node);
    return taskNode != null ? taskNode.myTask.getName() : null;
  }

  /** Only the tasks of one gruntfile make a set; a selection of anything else gives null. */
  @Nullable
  @Override
  protected JsbtTaskSet createTaskSetFromSelectedNodes() {
    GruntfileStructure resultStructure = null;
    List<String> taskNames = new ArrayList<>();
    for (DefaultMutableTreeNode node : getSelectedNodes()) {
      TaskNode taskNode = getTaskNode(node);
      // Any non-task node, or tasks from two gruntfiles, cancels the whole set. Structures are
      // compared by identity, not by equals.
      if (taskNode == null || (resultStructure != null && resultStructure != taskNode.myStructure)) {
        return null;
      }
      resultStructure = taskNode.myStructure;
      taskNames.add(taskNode.myTask.getName());
    }
    // An empty selection leaves resultStructure null and gives null.
    return resultStructure != null ? new JsbtTaskSet(resultStructure, taskNames) : null;
  }

  @Nullable
  @Override
  protected OpenFileDescriptor createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node) {
    TaskNode taskNode = getTaskNode(node);
    // Opens the gruntfile itself with no offset, since a task here carries no position in the
    // file.
    return taskNode != null ? new OpenFileDescriptor(project, taskNode.myStructure.getBuildfile()) : null;
  }

  /** By name for task nodes in the NAME mode; otherwise 0, so the sort keeps the listed order. */
  @Override
  protected int compareNodes(@NotNull DefaultMutableTreeNode node1, @NotNull DefaultMutableTreeNode node2,
                             @NotNull JsbtSortingMode sortingMode) {
    TaskNode task1 = getTaskNode(node1);
    TaskNode task2 = getTaskNode(node2);
    // compareToIgnoreCase treats "Build" and "build" as equal and puts "lint" after "Build".
    if (sortingMode != JsbtSortingMode.NAME || task1 == null || task2 == null) return 0;
    return task1.myTask.getName().compareToIgnoreCase(task2.myTask.getName());
  }

  @Nullable
  private static TaskNode getTaskNode(@Nullable Object node) {
    // Takes Object so that untyped children from getChildAt can be passed in; anything that is not
    // a DefaultMutableTreeNode gives null.
    return node instanceof DefaultMutableTreeNode ? JsbtTree.getUserObject((DefaultMutableTreeNode)node, TaskNode.class) : null;
  }

  /** A task with the gruntfile structure it belongs to. */
  private static final class TaskNode {
    /**
     * Lets task sets and jump-to-source reach the gruntfile from a leaf alone.
     */
    private final GruntfileStructure myStructure;
    private final GruntfileStructure.Task myTask;

    private TaskNode(@NotNull GruntfileStructure structure, @NotNull GruntfileStructure.Task task) {
      myStructure = structure;
      myTask = task;
    }
  }
}
