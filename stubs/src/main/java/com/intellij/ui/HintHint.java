// Stand-in for the host: how a hint is shown; the settings are kept for nothing here.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public class HintHint {
  public @NotNull HintHint setContentActive(boolean active) {
    return this;
  }

  public @NotNull HintHint setAwtTooltip(boolean awtTooltip) {
    return this;
  }

  public @NotNull HintHint setShowImmediately(boolean showImmediately) {
    return this;
  }
}
