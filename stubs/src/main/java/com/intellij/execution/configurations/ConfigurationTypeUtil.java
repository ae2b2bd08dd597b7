// Stand-in for the host: finds the registered instance of a run configuration type.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

public final class ConfigurationTypeUtil {
  private static final ExtensionPointName<ConfigurationType> EP_NAME = ExtensionPointName.create("com.intellij.configurationType");

  private ConfigurationTypeUtil() {
  }

  public static @NotNull <T extends ConfigurationType> T findConfigurationType(@NotNull Class<T> configurationTypeClass) {
    return EP_NAME.findExtensionOrFail(configurationTypeClass);
  }
}
