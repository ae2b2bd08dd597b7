// Stand-in for the host: the settings of a test runner's console (the run configuration, the framework's name, the executor).
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the run configuration, framework name and executor given at construction, and reads the
 * project from the configuration.
 */
public class SMTRunnerConsoleProperties {
  private final RunConfiguration myConfiguration;
  private final String myTestFrameworkName;
  private final Executor myExecutor;

  public SMTRunnerConsoleProperties(@NotNull RunConfiguration config, @NotNull String testFrameworkName, @NotNull Executor executor) {
    myConfiguration = config;
    myTestFrameworkName = testFrameworkName;
    myExecutor = executor;
  }

  public @NotNull RunConfiguration getConfiguration() {
    return myConfiguration;
  }

  public @NotNull String getTestFrameworkName() {
    return myTestFrameworkName;
  }

  public @NotNull Executor getExecutor() {
    return myExecutor;
  }

  public Project getProject() {
    return myConfiguration.getProject();
  }
}
