// Stand-in for the host: moves the keyboard focus.
package com.intellij.openapi.wm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static @NotNull IdeFocusManager getGlobalInstance() {
    return INSTANCE;
  }

  /** Runs the action once focus has settled (at once here). */
  public void doWhenFocusSettlesDown(@NotNull Runnable runnable) {
    runnable.run();
  }

  public static @NotNull IdeFocusManager findInstanceByComponent(@Nullable Component component) {
    return INSTANCE;
  }

  public static @NotNull IdeFocusManager getInstance(@Nullable com.intellij.openapi.project.Project project) {
    return INSTANCE;
  }

  /** The component that has the keyboard focus, or null (none here). */
  public @Nullable Component getFocusOwner() {
    return null;
  }

  public void requestFocus(@Nullable Component component, boolean forced) {
    if (component != null) component.requestFocusInWindow();
  }
}
