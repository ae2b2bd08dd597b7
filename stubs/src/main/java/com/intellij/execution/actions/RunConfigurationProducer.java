// Stand-in for the host: creates run configurations of a type from a place in the code.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;

public abstract class RunConfigurationProducer<T extends RunConfiguration> {
  public static final com.intellij.openapi.extensions.ExtensionPointName<RunConfigurationProducer<?>> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.runConfigurationProducer");

  private final ConfigurationType myConfigurationType;

  /** The registered producer of this class. */
  public static <T extends RunConfigurationProducer<?>> T getInstance(Class<T> producerClass) {
    return EP_NAME.findExtensionOrFail(producerClass);
  }

  /**
   * The type is kept as given, even null, while the host's constructor takes the type's first
   * factory from it.
   */
  protected RunConfigurationProducer(ConfigurationType configurationType) {
    myConfigurationType = configurationType;
  }

  public ConfigurationType getConfigurationType() {
    return myConfigurationType;
  }

  public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

  protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context, Ref<com.intellij.psi.PsiElement> sourceElement);
}
