// Stand-in for the host: an action that holds other actions.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
  public ActionGroup() {
  }

  public ActionGroup(@Nullable String text, boolean popup) {
    super(text);
  }

  public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
