// Stand-in for the host: helpers for Swing component hierarchies.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public final class ComponentUtil {
  private ComponentUtil() {
  }

  /** The component itself or its nearest parent of the class, or null. */
  public static <T> @Nullable T getParentOfType(@NotNull Class<? extends T> type, @Nullable Component component) {
    for (Component c = component; c != null; c = c.getParent()) {
      if (type.isInstance(c)) return type.cast(c);
    }
    return null;
  }
}
