/*
 * Registers the npm run configuration type with "npm" as both its id and display name, and with an
 * icon loaded lazily. The type is its own single factory. createTemplateConfiguration makes the
 * template NpmRunConfiguration named "npm", whose settings start at the NpmRunSettings defaults.
 * NpmRunConfiguration reaches that template through getInstance to read or replace its settings.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The npm run configuration type; it is its own single factory.
 */
public final class NpmConfigurationType extends SimpleConfigurationType implements DumbAware {
  public NpmConfigurationType() {
    super("npm", "npm", null, NotNullLazyValue.createValue(() -> JavaScriptLanguageIcons.BuildTools.Npm.Npm_16));
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new NpmRunConfiguration(project, this, "npm");
  }

  @NotNull
  public static NpmConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(NpmConfigurationType.class);
  }
}
