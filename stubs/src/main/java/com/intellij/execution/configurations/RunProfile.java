// Stand-in for the host: something that can be run (a run configuration).
package com.intellij.execution.configurations;

public interface RunProfile {
  default @org.jetbrains.annotations.Nullable RunProfileState getState(@org.jetbrains.annotations.NotNull com.intellij.execution.Executor executor,
                                                                       @org.jetbrains.annotations.NotNull com.intellij.execution.runners.ExecutionEnvironment environment)
    throws com.intellij.execution.ExecutionException {
    return null;
  }

  /**
   * Abstract in the host; this stub returns the simple class name.
   */
  default @org.jetbrains.annotations.NotNull String getName() {
    return getClass().getSimpleName();
  }

  default @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }
}
