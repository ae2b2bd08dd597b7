// Stand-in for the host: the settings of a test runner's console (the run configuration, the framework's name, the executor).
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import org.jetbrains.annotations.NotNull;

public class SMTRunnerConsoleProperties {
  public SMTRunnerConsoleProperties(@NotNull RunConfiguration config, @NotNull String testFrameworkName, @NotNull Executor executor) {
  }
}
