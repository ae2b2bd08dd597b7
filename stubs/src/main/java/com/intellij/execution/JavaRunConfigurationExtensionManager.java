// Stand-in for the host: applies the registered extensions of Java run configurations (none here).
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditorGroup;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class JavaRunConfigurationExtensionManager {
  private static final JavaRunConfigurationExtensionManager ourInstance = new JavaRunConfigurationExtensionManager();

  public static @NotNull JavaRunConfigurationExtensionManager getInstance() {
    return ourInstance;
  }

  /**
   * These bodies do nothing here, whereas the host applies each registered Java run configuration
   * extension.
   */
  public static void checkConfigurationIsValid(@NotNull RunConfigurationBase configuration) throws RuntimeConfigurationException {
  }

  public <T extends RunConfigurationBase> void appendEditors(@NotNull T configuration, @NotNull SettingsEditorGroup<T> group) {
  }

  public void readExternal(@NotNull RunConfigurationBase configuration, @NotNull Element element) {
  }

  public void writeExternal(@NotNull RunConfigurationBase configuration, @NotNull Element element) {
  }
}
