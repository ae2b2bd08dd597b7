// Stand-in for the host: the executor that runs a configuration with coverage.
package com.intellij.coverage;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

public class CoverageExecutor extends Executor {
  public static final String EXECUTOR_ID = "Coverage";

  @Override
  public @NotNull String getId() {
    return EXECUTOR_ID;
  }
}
