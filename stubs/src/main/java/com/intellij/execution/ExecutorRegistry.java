// Stand-in for the host: the registry of executors (the Run and Debug ones).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecutorRegistry {
  private static final ExecutorRegistry ourInstance = new ExecutorRegistry();

  public static @NotNull ExecutorRegistry getInstance() {
    return ourInstance;
  }

  /**
   * Finds only Run and Debug, unlike the host's full executor registry.
   */
  public @Nullable Executor getExecutorById(@NotNull String executorId) {
    for (Executor executor : new Executor[]{com.intellij.execution.executors.DefaultRunExecutor.getRunExecutorInstance(),
      com.intellij.execution.executors.DefaultDebugExecutor.getDebugExecutorInstance()}) {
      if (executor.getId().equals(executorId)) return executor;
    }
    return null;
  }
}
