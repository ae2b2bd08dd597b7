// Stand-in for the host: the toolbar action that closes a Run tool window tab.
package com.intellij.execution.ui.actions;

import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class CloseAction extends AnAction {
  public CloseAction(Executor executor, RunContentDescriptor contentDescriptor, Project project) {
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
