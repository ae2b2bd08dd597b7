// Stand-in for the host: an action with an on/off state.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class ToggleAction extends AnAction {
  public static final String SELECTED_PROPERTY = "selected";

  public ToggleAction() {
  }

  public ToggleAction(@Nullable String text) {
    super(text);
  }

  public ToggleAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  public abstract boolean isSelected(@NotNull AnActionEvent e);

  public abstract void setSelected(@NotNull AnActionEvent e, boolean state);

  /**
   * Flips the state but, unlike the platform, does not mark the event's presentation as selected.
   */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    setSelected(e, !isSelected(e));
  }
}
