// Stand-in for the host: the state a run configuration starts from.
package com.intellij.execution.configurations;

public interface RunProfileState {
  default @org.jetbrains.annotations.Nullable com.intellij.execution.ExecutionResult execute(com.intellij.execution.Executor executor,
                                                                                            @org.jetbrains.annotations.NotNull com.intellij.execution.runners.ProgramRunner<?> runner)
    throws com.intellij.execution.ExecutionException {
    return null;
  }
}
