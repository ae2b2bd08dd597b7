// Stand-in for the host: a run state that starts a command line.
package com.intellij.execution.configurations;

import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.Nullable;

public abstract class CommandLineState implements RunProfileState {
  private final ExecutionEnvironment myEnvironment;
  private TextConsoleBuilder myConsoleBuilder;

  protected CommandLineState(@Nullable ExecutionEnvironment environment) {
    myEnvironment = environment;
  }

  public @Nullable ExecutionEnvironment getEnvironment() {
    return myEnvironment;
  }

  /**
   * The builder is only stored here, while the host's execute builds the run's console with it.
   */
  public void setConsoleBuilder(@Nullable TextConsoleBuilder consoleBuilder) {
    myConsoleBuilder = consoleBuilder;
  }
}
