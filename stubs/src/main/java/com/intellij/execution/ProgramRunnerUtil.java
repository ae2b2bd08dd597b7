// Stand-in for the host: runs a run configuration (nothing is run here).
package com.intellij.execution;

import com.intellij.openapi.project.Project;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(Project project, RunnerAndConfigurationSettings configuration, Executor executor) {
  }
}
