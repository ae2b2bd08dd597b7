/*
 * Adds an action to a task tree that drops the selected buildfile from the build tool's list of
 * buildfiles for the project; the file on disk is left alone. update shows and enables the action
 * only while exactly one node is selected and that node carries a JsbtFileStructure.
 * actionPerformed reads the selection again and hands that structure's buildfile to the service's
 * file manager for the event's project.
 */
package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtTree;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes the selected buildfile from a build tool's task tree (the file itself stays).
 */
public class JsbtRemoveBuildfileAction extends AnAction implements DumbAware {
  private final JsbtService myService;
  private final JsbtTaskTreeView myTreeView;

  public JsbtRemoveBuildfileAction(@NotNull JsbtService service, @NotNull JsbtTaskTreeView treeView) {
    // The label is built once, from the service's common name for its buildfiles: a name "X" gives
    // "Remove X".
    super("Remove " + service.getBuildfileCommonName(), null, AllIcons.General.Remove);
    myService = service;
    myTreeView = treeView;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(getSelectedStructure() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    JsbtFileStructure structure = getSelectedStructure();
    // The selection is read again here rather than carried over from update. Without a project
    // there is no file manager to ask, so nothing happens.
    if (structure != null && e.getProject() != null) {
      myService.getFileManager(e.getProject()).removeBuildfile(structure.getBuildfile());
    }
  }

  /** The structure of the one selected node, if that node is a buildfile. */
  @Nullable
  private JsbtFileStructure getSelectedStructure() {
    List<DefaultMutableTreeNode> nodes = myTreeView.getSelectedNodes();
    // An empty or multi-node selection gives null, which hides and disables the action in update.
    return nodes.size() == 1 ? JsbtTree.getUserObject(nodes.get(0), JsbtFileStructure.class) : null;
  }
}
