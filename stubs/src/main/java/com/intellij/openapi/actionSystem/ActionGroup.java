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

  public ActionGroup(@Nullable String text, @Nullable String description, @Nullable javax.swing.Icon icon) {
    super(text, description, icon);
  }

  /** Whether the group shows as a drop-down; the headless host shows none. */
  public void setPopup(boolean popup) {
  }

  public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
