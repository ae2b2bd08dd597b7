/*
 * Refresh action of a gulp task tree that asks the tree view to reload the tasks of all its
 * gulpfiles. The button is greyed out while the view reports a reload in progress.
 */
package com.intellij.lang.javascript.buildTools.gulp.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpTaskTreeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the tasks of every gulpfile in a gulp task tree again; offered while no reload is running.
 */
public class ReloadGulpTaskAction extends AnAction implements DumbAware {
  private final GulpTaskTreeView myTreeView;

  public ReloadGulpTaskAction(@NotNull GulpTaskTreeView treeView) {
    super(GulpService.getInstance().getReloadTasksActionName(), null, AllIcons.Actions.Refresh);
    myTreeView = treeView;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Only enabled is set, so the button stays visible but cannot start a second reload over a
    // running one.
    e.getPresentation().setEnabled(!myTreeView.isReloading());
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    myTreeView.reloadTasksForAllBuildfiles(false, false);
  }
}
