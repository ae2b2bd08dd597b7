// Stand-in for the host: the platform's code-insight message bundle (answers the key).
package com.intellij.codeInsight;

import org.jetbrains.annotations.NotNull;

public final class CodeInsightBundle {
  private CodeInsightBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
