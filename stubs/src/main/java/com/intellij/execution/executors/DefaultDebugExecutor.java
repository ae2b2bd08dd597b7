// Stand-in for the host: the Debug executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

public class DefaultDebugExecutor extends Executor {
  public static final String EXECUTOR_ID = "Debug";
  private static final DefaultDebugExecutor INSTANCE = new DefaultDebugExecutor();

  /**
   * Fixed instance here; the host asks its registry.
   */
  public static @NotNull Executor getDebugExecutorInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getId() {
    return EXECUTOR_ID;
  }
}
