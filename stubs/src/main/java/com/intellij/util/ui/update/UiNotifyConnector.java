// Stand-in for the host: tells an Activatable when a component is shown; no component is shown here.
package com.intellij.util.ui.update;

import java.awt.Component;
import org.jetbrains.annotations.NotNull;

public class UiNotifyConnector {
  public UiNotifyConnector(@NotNull Component component, @NotNull Activatable target) {
  }

  /** Runs the runnable once the component is first shown; no component is shown here. */
  public static void doWhenFirstShown(@NotNull Component component, @NotNull Runnable runnable) {
  }

  /** Tells the target of the first show only. */
  public static class Once extends UiNotifyConnector {
    public Once(@NotNull Component component, @NotNull Activatable target) {
      super(component, target);
    }
  }
}
