// Stand-in for the host: the registry of executors (none here).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecutorRegistry {
  private static final ExecutorRegistry ourInstance = new ExecutorRegistry();

  public static @NotNull ExecutorRegistry getInstance() {
    return ourInstance;
  }

  public @Nullable Executor getExecutorById(@NotNull String executorId) {
    return null;
  }
}
