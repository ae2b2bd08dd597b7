// Stand-in for the host: selects a run configuration in the open run configurations dialog.
package com.intellij.execution.impl;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.actionSystem.DataKey;
import org.jetbrains.annotations.NotNull;

public interface RunConfigurationSelector {
  DataKey<RunConfigurationSelector> KEY = DataKey.create("RunConfigurationSelector");

  void select(@NotNull RunConfiguration configuration);
}
