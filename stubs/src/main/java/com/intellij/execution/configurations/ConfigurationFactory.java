// Stand-in for the host: creates run configurations of a type.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public abstract class ConfigurationFactory {
  private final ConfigurationType myType;

  protected ConfigurationFactory(@NotNull ConfigurationType type) {
    myType = type;
  }

  public @NotNull ConfigurationType getType() {
    return myType;
  }

  public boolean isEditableInDumbMode() {
    return false;
  }

  public @NotNull RunConfigurationSingletonPolicy getSingletonPolicy() {
    return RunConfigurationSingletonPolicy.SINGLE_INSTANCE;
  }

  /** Whether a new configuration of this factory runs as a single instance. */
  public boolean isConfigurationSingletonByDefault() {
    return getSingletonPolicy() == RunConfigurationSingletonPolicy.SINGLE_INSTANCE;
  }

  /** Whether the user may choose to run a configuration of this factory as a single instance. */
  public boolean canConfigurationBeSingleton() {
    return true;
  }

  public abstract @NotNull RunConfiguration createTemplateConfiguration(@NotNull com.intellij.openapi.project.Project project);
}
