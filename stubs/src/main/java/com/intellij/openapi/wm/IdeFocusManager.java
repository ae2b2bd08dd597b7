// Stand-in for the host: moves the keyboard focus.
package com.intellij.openapi.wm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  public static @NotNull IdeFocusManager findInstanceByComponent(@Nullable Component component) {
    return INSTANCE;
  }

  public void requestFocus(@Nullable Component component, boolean forced) {
    if (component != null) component.requestFocusInWindow();
  }
}
