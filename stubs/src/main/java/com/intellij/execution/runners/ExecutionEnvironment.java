// Stand-in for the host: what one run of a configuration is made of.
package com.intellij.execution.runners;

import com.intellij.execution.RunnerAndConfigurationSettings;
import org.jetbrains.annotations.Nullable;

public class ExecutionEnvironment {
  private final RunnerAndConfigurationSettings mySettings;

  public ExecutionEnvironment(@Nullable RunnerAndConfigurationSettings settings) {
    mySettings = settings;
  }

  public @Nullable RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return mySettings;
  }
}
