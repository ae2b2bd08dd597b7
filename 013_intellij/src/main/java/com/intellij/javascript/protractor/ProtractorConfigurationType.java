/*
 * Declares the Protractor run configuration type, with one factory whose template is a
 * ProtractorRunConfiguration named "Protractor". As DumbAware, the type stays usable while indexes
 * are being built.
 */
package com.intellij.javascript.protractor;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

/** The Protractor run configuration type: its one factory creates the Protractor run configuration. */
public final class ProtractorConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public ProtractorConfigurationType() {
    // The arguments are the type's id, display name, description and icon.
    super("JavaScriptTestRunnerProtractor", "Protractor", "Protractor", JavaScriptLanguageIcons.Protractor.Protractor);
    addFactory(new ConfigurationFactory(this) {
      @NotNull
      @Override
      public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new ProtractorRunConfiguration(project, this, "Protractor");
      }
    });
  }
}
