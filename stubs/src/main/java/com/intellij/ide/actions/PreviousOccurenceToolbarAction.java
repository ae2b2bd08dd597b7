// Stand-in for the host: the toolbar action that goes to the previous occurrence.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

public class PreviousOccurenceToolbarAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
