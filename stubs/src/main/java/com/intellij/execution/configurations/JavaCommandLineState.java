// Stand-in for the host: a run state that starts a Java program.
package com.intellij.execution.configurations;

import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.NotNull;

public abstract class JavaCommandLineState extends CommandLineState {
  protected JavaCommandLineState(@NotNull ExecutionEnvironment environment) {
    super(environment);
  }
}
