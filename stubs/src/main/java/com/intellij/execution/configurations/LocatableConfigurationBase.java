// Stand-in for the host: the base of run configurations made for a place in the code (a file, a test, a task).
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocatableConfigurationBase extends RunConfigurationBase<Object> {
  protected LocatableConfigurationBase(@NotNull Project project, @Nullable ConfigurationFactory factory, @Nullable String name) {
    super(project, factory, name);
  }

  /** Whether the current name was chosen by the user rather than generated; nothing here reads it. */
  public void setNameChangedByUser(boolean nameChangedByUser) {
  }
}
