// Stand-in for the host: base of the "New" actions that create something in the selected directory.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;

public abstract class CreateInDirectoryActionBase extends AnAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(isAvailable(e.getDataContext()));
  }

  /** Offered only where there is a project. */
  protected boolean isAvailable(DataContext dataContext) {
    return CommonDataKeys.PROJECT.getData(dataContext) != null;
  }
}
