/*
 * Creates Cucumber run configurations from source locations, tied to the registered
 * CucumberRunConfigurationType and matching only CucumberRunConfiguration instances.
 */
package org.jetbrains.plugins.ruby.cucumber.run;

import com.intellij.execution.Location;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElement;

/**
 * Creates a {@link CucumberRunConfiguration} from a feature file or a scenario in it.
 */
public class CucumberRunConfigurationProducer extends BaseCucumberRunConfigurationProducer {
  public CucumberRunConfigurationProducer() {
    // Looks up the registered type instance instead of creating a new one; findExtensionOrFail
    // throws if that type is not registered.
    super(ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType").findExtensionOrFail(CucumberRunConfigurationType.class));
  }

  @Override
  protected boolean isSameRunConfigurationType(RunConfiguration config) {
    return config instanceof CucumberRunConfiguration;
  }

  @Override
  protected void applyExtensionsToConfiguration(Location sourceLocation, RunConfiguration configuration) {
  }

  @Override
  protected boolean isApplicable(PsiElement element, Module module) {
    // Any non-null element counts as applicable; the module is not checked.
    return element != null;
  }
}
