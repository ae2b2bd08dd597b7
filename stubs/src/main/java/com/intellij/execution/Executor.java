// Stand-in for the host: a way to run a configuration (Run, Debug, ...).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public abstract class Executor {
  public abstract @NotNull String getId();

  /** The id of the action that runs the configuration at the caret with this executor. */
  public @NotNull String getContextActionId() {
    return getId();
  }

  /** The text of the action starting a run with this executor, e.g. "Run". */
  public @NotNull String getStartActionText() {
    return getId();
  }

  /** The text of the action starting the named configuration with this executor, e.g. "Run 'build'". */
  public @NotNull String getStartActionText(@NotNull String configurationName) {
    return getStartActionText() + " '" + configurationName + "'";
  }

  public @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }

  public boolean isApplicable(@NotNull com.intellij.openapi.project.Project project) {
    return true;
  }

  public boolean isSupportedOnTarget() {
    return true;
  }
}
