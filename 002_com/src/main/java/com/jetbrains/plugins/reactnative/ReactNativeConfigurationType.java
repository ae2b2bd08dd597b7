/*
 * Registers the "ReactNative" run configuration type, with no icon; being DumbAware, it stays
 * usable while indexes are built.
 */
package com.jetbrains.plugins.reactnative;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** The React Native run configuration type: its one factory creates the React Native run configuration. */
public final class ReactNativeConfigurationType extends ConfigurationTypeBase implements DumbAware {
  public ReactNativeConfigurationType() {
    super("ReactNative", "React Native", "React Native", null);
    addFactory(new ConfigurationFactory(this) {
      @NotNull
      @Override
      public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // Every configuration made by this one factory is a ReactNativeRunConfiguration bound to
        // it.
        return new ReactNativeRunConfiguration(project, this);
      }
    });
  }
}
