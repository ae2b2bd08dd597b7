package com.intellij.javascript.jest;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The Jest run configuration type, as registered in the descriptor; producers and contexts compare
 * configurations with it. Its one factory creates the Jest run configuration.
 */
public final class JestConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public JestConfigurationType() {
    super("JavaScriptTestRunnerJest", "Jest", "Jest", JavaScriptLanguageIcons.Jest.Jest);
    addFactory(new ConfigurationFactory(this) {
      @NotNull
      @Override
      public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new JestRunConfiguration(project, this, "Jest");
      }
    });
  }

  @NotNull
  public static JestConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(JestConfigurationType.class);
  }
}
