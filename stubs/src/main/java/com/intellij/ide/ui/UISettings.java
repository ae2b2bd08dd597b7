// Stand-in for the host: the user's appearance settings (defaults here).
package com.intellij.ide.ui;

import org.jetbrains.annotations.NotNull;

public class UISettings {
  private static final UISettings INSTANCE = new UISettings();

  public static @NotNull UISettings getShadowInstance() {
    return INSTANCE;
  }

  /** Whether moving past the last row of a list or tree goes on at the first; off by default. */
  public boolean getCycleScrolling() {
    return false;
  }
}
