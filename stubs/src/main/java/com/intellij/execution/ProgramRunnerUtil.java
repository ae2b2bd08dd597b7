// Stand-in for the host: runs a run configuration as a runner does, through the project's execution manager.
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.openapi.project.Project;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(Project project, RunnerAndConfigurationSettings configuration, Executor executor) {
    ExecutionManager.getInstance(project)
      .restartRunProfile(new ExecutionEnvironmentBuilder(project, executor).runProfile(configuration.getConfiguration()).build());
  }
}
