// Stand-in for the host: the CSS messages; answers the key itself.
package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

public final class CssBundle {
  private CssBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
