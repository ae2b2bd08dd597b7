/*
 * Holds a project, a build-tool service and one task set. Every time it is performed, it builds a
 * new JsbtExecutor over these three and runs it. As a DumbAwareAction, it stays available during
 * indexing.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one set of tasks of a buildfile, named after its tasks; Run Anything lists one such action per task.
 */
public class JsbtTaskRunAction extends DumbAwareAction {
  private final Project myProject;
  private final JsbtService myService;
  private final JsbtTaskSet myTaskSet;

  public JsbtTaskRunAction(@NotNull Project project, @NotNull JsbtService service, @NotNull JsbtTaskSet taskSet) {
    // The text is the task set's name, there is no description, and the icon comes from the
    // service.
    super(taskSet.getName(), null, service.getIcon());
    myProject = project;
    myService = service;
    myTaskSet = taskSet;
  }

  @NotNull
  public JsbtTaskSet getTaskSet() {
    return myTaskSet;
  }

  public void setIcon(@Nullable Icon icon) {
    // Replaces the icon taken from the service in the constructor.
    getTemplatePresentation().setIcon(icon);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // A fresh executor is made for each run, so no executor state carries over from one run to the
    // next.
    new JsbtExecutor(myProject, myService, myTaskSet).run();
  }
}
