// Stand-in for the host: a group of actions in the order they were added.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new CopyOnWriteArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(@NotNull java.util.List<? extends AnAction> actions) {
    for (AnAction action : actions) add(action);
  }

  public DefaultActionGroup(AnAction @NotNull ... actions) {
    for (AnAction action : actions) add(action);
  }

  /**
   * Duplicates and the group itself are appended without a check, unlike the platform, which
   * refuses both.
   */
  public void add(@NotNull AnAction action) {
    myChildren.add(action);
  }

  public void addAll(AnAction @NotNull ... actions) {
    for (AnAction action : actions) add(action);
  }

  public void addSeparator() {
    add(Separator.getInstance());
  }

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    return myChildren.toArray(AnAction.EMPTY_ARRAY);
  }
}
