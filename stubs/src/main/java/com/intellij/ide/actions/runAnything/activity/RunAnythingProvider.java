// Stand-in for the host: a provider of Run Anything, which turns a typed command into a value it can run.
package com.intellij.ide.actions.runAnything.activity;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunAnythingProvider<V> {
  ExtensionPointName<RunAnythingProvider<?>> EP_NAME = ExtensionPointName.create("com.intellij.runAnythingProvider");

  @Nullable V findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern);

  void execute(@NotNull DataContext dataContext, @NotNull V value);
}
