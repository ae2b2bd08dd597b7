// Stand-in for the host: messages of the project model; the key with its parameters.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public final class ProjectBundle {
  private ProjectBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    StringBuilder text = new StringBuilder(key);
    for (Object param : params) text.append(' ').append(param);
    return text.toString();
  }
}
