// Stand-in for the host: what one run of a configuration is made of.
package com.intellij.execution.runners;

import com.intellij.execution.RunnerAndConfigurationSettings;
import org.jetbrains.annotations.Nullable;

public class ExecutionEnvironment {
  private final RunnerAndConfigurationSettings mySettings;

  private com.intellij.execution.configurations.RunProfile myRunProfile;
  private com.intellij.openapi.project.Project myProject;
  com.intellij.execution.Executor myExecutor;

  /** The executor this run was started with (Run, Debug, ...), or null where none was given. */
  public com.intellij.execution.Executor getExecutor() {
    return myExecutor;
  }

  public ExecutionEnvironment(@Nullable RunnerAndConfigurationSettings settings) {
    mySettings = settings;
  }

  /** A run of a profile that has no settings, as ExecutionEnvironmentBuilder makes it. */
  ExecutionEnvironment(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project,
                       @org.jetbrains.annotations.NotNull com.intellij.execution.configurations.RunProfile runProfile) {
    this(null);
    myProject = project;
    myRunProfile = runProfile;
  }

  public @Nullable RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return mySettings;
  }

  public @Nullable com.intellij.execution.configurations.RunProfile getRunProfile() {
    return mySettings == null ? myRunProfile : mySettings.getConfiguration();
  }

  public com.intellij.openapi.project.Project getProject() {
    return mySettings == null ? myProject : mySettings.getConfiguration().getProject();
  }

  private final java.util.Map<com.intellij.openapi.util.Key<?>, Object> myUserData = new java.util.HashMap<>();

  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key) {
    return (T)myUserData.get(key);
  }

  public <T> void putUserData(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    myUserData.put(key, value);
  }
}
