package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfigurationParams;
import org.jetbrains.plugins.ruby.testing.PreloadedTestRunConfiguration;

/**
 * A Cucumber run configuration, as the producer, the checks and the externalizer see it.
 */
public interface BaseCucumberRunConfiguration
  extends RunConfiguration, CucumberRunConfigurationParams, AbstractRubyRunConfigurationParams, PreloadedTestRunConfiguration {

  Project getProject();

  void setName(String name);

  void setModule(Module module);
}
