// Stand-in for the host: a stored run configuration with its settings.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import org.jetbrains.annotations.NotNull;

public interface RunnerAndConfigurationSettings {
  @NotNull RunConfiguration getConfiguration();

  default @NotNull String getName() {
    return "";
  }
}
