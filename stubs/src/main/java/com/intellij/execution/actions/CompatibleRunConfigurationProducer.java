// Stand-in for the host: a producer whose context checks are asked in their "compatible" form.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class CompatibleRunConfigurationProducer<T extends RunConfiguration> extends RunConfigurationProducer<T> {
  protected CompatibleRunConfigurationProducer() {
    super(null);
  }

  protected CompatibleRunConfigurationProducer(ConfigurationType configurationType) {
    super(configurationType);
  }

  /**
   * Both overrides pass straight to the compatible forms here, while the host's class first checks
   * that the context suits this producer's configuration type and gives false if it does not.
   */
  @Override
  public final boolean isConfigurationFromContext(T configuration, ConfigurationContext context) {
    return isConfigurationFromCompatibleContext(configuration, context);
  }

  @Override
  protected final boolean setupConfigurationFromContext(T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement) {
    return setupConfigurationFromCompatibleContext(configuration, context, sourceElement);
  }

  protected abstract boolean setupConfigurationFromCompatibleContext(@NotNull T configuration,
                                                                     @NotNull ConfigurationContext context,
                                                                     @NotNull Ref<PsiElement> sourceElement);

  protected abstract boolean isConfigurationFromCompatibleContext(@NotNull T configuration, @NotNull ConfigurationContext context);
}
