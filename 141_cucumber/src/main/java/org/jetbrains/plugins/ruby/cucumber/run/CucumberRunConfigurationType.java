/*
 * Defines the Cucumber run configuration type with one factory, whose template configurations are
 * CucumberRunConfiguration objects bound to the project.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The run configuration type of Cucumber features in Ruby; its factory creates {@link CucumberRunConfiguration}.
 */
public class CucumberRunConfigurationType extends ConfigurationTypeBase {
  public CucumberRunConfigurationType() {
    // The first argument is the type's id and the last is the icon, here null.
    super("CucumberRunConfigurationType", "Cucumber", "Cucumber features run configuration", null);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // The factory passes itself in, so the new configuration knows which factory made it.
        return new CucumberRunConfiguration(project, this);
      }
    });
  }
}
