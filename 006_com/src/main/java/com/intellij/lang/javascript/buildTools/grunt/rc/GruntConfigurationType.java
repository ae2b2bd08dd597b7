/*
 * Registers grunt run configurations with the platform under the id "js.build_tools.grunt" and the
 * name "Grunt.js", with the grunt icon loaded lazily on first use. As a SimpleConfigurationType it
 * serves as its own factory, so createTemplateConfiguration is what builds the project's template
 * grunt configuration.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The grunt run configuration type; it is its own single factory.
 */
public final class GruntConfigurationType extends SimpleConfigurationType implements DumbAware {
  public GruntConfigurationType() {
    super("js.build_tools.grunt", "Grunt.js", null, NotNullLazyValue.createValue(() -> JavaScriptLanguageIcons.BuildTools.Grunt.Grunt));
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new GruntRunConfiguration(project, this, "Grunt.js");
  }

  @NotNull
  public static GruntConfigurationType getInstance() {
    // Looks up the platform's registered instance by class, so callers share it instead of
    // creating a new one.
    return ConfigurationTypeUtil.findConfigurationType(GruntConfigurationType.class);
  }
}
