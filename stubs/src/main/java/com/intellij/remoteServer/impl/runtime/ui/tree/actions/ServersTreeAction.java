// Stand-in for the host: an action on a node of the servers tree (no tree here, so no node is ever selected).
package com.intellij.remoteServer.impl.runtime.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public abstract class ServersTreeAction<T> extends AnAction {
  protected ServersTreeAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }

  protected abstract Class<T> getTargetNodeClass();

  protected boolean isEnabled4(T node) {
    return true;
  }

  protected boolean isVisible4(T node) {
    return true;
  }

  protected abstract void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, T node);
}
