// Stand-in for the host: the platform's PSI messages; answers the key itself.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public final class PsiBundle {
  private PsiBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
