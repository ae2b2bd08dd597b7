// Stand-in for the host: the base of run configurations made for a place in the code (a file, a test, a task).
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocatableConfigurationBase extends RunConfigurationBase<Object> {
  protected LocatableConfigurationBase(@NotNull Project project, @Nullable ConfigurationFactory factory, @Nullable String name) {
    super(project, factory, name);
  }

  private boolean myNameChangedByUser;

  /** Records whether the current name was chosen by the user rather than generated. */
  public void setNameChangedByUser(boolean nameChangedByUser) {
    myNameChangedByUser = nameChangedByUser;
  }
}
