/*
 * Abstract description of a linter, registered through an extension point, whose subclasses supply
 * a display name and a configuration class; the default enable and disable methods switch that
 * configuration's enabled flag for the given project.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterDescriptor {
  /**
   * Implementations are registered under this extension point name.
   */
  public static final ExtensionPointName<JSLinterDescriptor> EP_NAME = ExtensionPointName.create("com.intellij.JavaScript.linter.descriptor");

  @NotNull
  public abstract String getDisplayName();

  @Nullable
  public String packageName() {
    return null;
  }

  @Nullable
  public String packageJsonSectionName() {
    return null;
  }

  public boolean hasConfigFiles(@NotNull Project project) {
    return false;
  }

  public boolean usesLanguageService() {
    return false;
  }

  @NotNull
  public abstract Class<? extends JSLinterConfiguration> getConfigurationClass();

  /**
   * Returns true only when this call switched the linter on; if it was already enabled, returns
   * false and changes nothing.
   */
  public boolean enable(@NotNull Project project) {
    JSLinterConfiguration configuration = JSLinterConfiguration.getInstance(project, getConfigurationClass());
    if (configuration.isEnabled()) {
      return false;
    }
    configuration.setEnabled(true);
    return true;
  }

  /**
   * Does nothing by default; subclasses may override it.
   */
  public void postEnable(@NotNull Project project, @NotNull JSLinterGuesser.EnableCase enableCase) {
  }

  public void disable(@NotNull Project project) {
    JSLinterConfiguration.getInstance(project, getConfigurationClass()).setEnabled(false);
  }
}
