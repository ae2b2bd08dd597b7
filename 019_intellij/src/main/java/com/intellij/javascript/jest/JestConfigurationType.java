package com.intellij.javascript.jest;

import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.openapi.project.DumbAware;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The Jest run configuration type, as registered in the descriptor; producers and contexts compare
 * configurations with it. The state that runs Jest is not part of this tree, so the type offers no
 * factory of its own.
 */
public final class JestConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public JestConfigurationType() {
    super("JavaScriptTestRunnerJest", "Jest", "Jest", JavaScriptLanguageIcons.Jest.Jest);
  }

  @NotNull
  public static JestConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(JestConfigurationType.class);
  }
}
