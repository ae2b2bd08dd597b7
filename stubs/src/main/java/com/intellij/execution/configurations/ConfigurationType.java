// Stand-in for the host: a kind of run configuration (registered as a configurationType extension).
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public interface ConfigurationType {
  String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  @NotNull String getId();

  /** A short name of the type used in stored settings; the id by default. */
  default @NotNull String getTag() {
    return getId();
  }

  default @org.jetbrains.annotations.Nullable String getHelpTopic() {
    return null;
  }

  default ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[0];
  }
}
