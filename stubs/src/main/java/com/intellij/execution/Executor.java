// Stand-in for the host: a way to run a configuration (Run, Debug, ...).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public abstract class Executor {
  public abstract @NotNull String getId();

  /** The id of the action that runs the configuration at the caret with this executor. */
  public @NotNull String getContextActionId() {
    return getId();
  }

  public boolean isApplicable(@NotNull com.intellij.openapi.project.Project project) {
    return true;
  }

  public boolean isSupportedOnTarget() {
    return true;
  }
}
