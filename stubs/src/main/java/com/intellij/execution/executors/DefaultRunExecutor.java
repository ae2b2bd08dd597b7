// Stand-in for the host: the "Run" executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

public class DefaultRunExecutor extends Executor {
  private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

  /**
   * Fixed instance here, not the registry's.
   */
  public static Executor getRunExecutorInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getId() {
    return "Run";
  }
}
