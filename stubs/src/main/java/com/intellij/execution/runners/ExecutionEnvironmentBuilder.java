// Stand-in for the host: builds the environment of one run of a profile.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ExecutionEnvironmentBuilder {
  private final Project myProject;
  private final Executor myExecutor;
  private RunProfile myRunProfile;

  public ExecutionEnvironmentBuilder(@NotNull Project project, @NotNull Executor executor) {
    myProject = project;
    myExecutor = executor;
  }

  /** A builder for a run of the profile with the executor, in the profile's project. */
  public static @NotNull ExecutionEnvironmentBuilder create(@NotNull Executor executor, @NotNull RunProfile profile) {
    Project project = profile instanceof com.intellij.execution.configurations.RunConfiguration configuration ? configuration.getProject() : null;
    return new ExecutionEnvironmentBuilder(project, executor).runProfile(profile);
  }

  public @NotNull ExecutionEnvironmentBuilder runProfile(@NotNull RunProfile runProfile) {
    myRunProfile = runProfile;
    return this;
  }

  public @NotNull ExecutionEnvironment build() {
    ExecutionEnvironment environment = new ExecutionEnvironment(myProject, myRunProfile);
    environment.myExecutor = myExecutor;
    return environment;
  }
}
