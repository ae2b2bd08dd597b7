// Stand-in for the host: the key under which an inlay-hints provider keeps its settings.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

public final class SettingsKey<T> {
  public SettingsKey(@NotNull String id) {
  }
}
