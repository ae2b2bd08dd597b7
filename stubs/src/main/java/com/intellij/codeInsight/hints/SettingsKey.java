// Stand-in for the host: the key under which an inlay-hints provider keeps its settings.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

public final class SettingsKey<T> {
  private final String myId;

  public SettingsKey(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getId() {
    return myId;
  }
}
