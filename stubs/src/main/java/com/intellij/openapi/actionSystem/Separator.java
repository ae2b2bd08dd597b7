// Stand-in for the host: a separator between actions of a group.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public final class Separator extends AnAction {
  private static final Separator ourInstance = new Separator();

  public static @NotNull Separator getInstance() {
    return ourInstance;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
