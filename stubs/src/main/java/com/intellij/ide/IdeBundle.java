// Stand-in for the host: messages of the IDE; the key with its parameters.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

public final class IdeBundle {
  private IdeBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    StringBuilder text = new StringBuilder(key);
    for (Object param : params) text.append(' ').append(param);
    return text.toString();
  }
}
