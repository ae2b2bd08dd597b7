// Stand-in for the host: the base of application-server run configuration types.
package com.intellij.javaee.run.configuration;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javaee.appServerIntegrations.AppServerIntegration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public abstract class J2EEConfigurationType implements ConfigurationType {
  private final ConfigurationFactory myLocalFactory = new J2EEFactory(true);
  private final ConfigurationFactory myRemoteFactory = new J2EEFactory(false);

  /** The local and the remote factory: each makes its templates through the subclass. */
  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{myLocalFactory, myRemoteFactory};
  }

  private final class J2EEFactory extends ConfigurationFactory {
    private final boolean myLocal;

    J2EEFactory(boolean local) {
      super(J2EEConfigurationType.this);
      myLocal = local;
    }

    @Override
    public @org.jetbrains.annotations.NotNull RunConfiguration createTemplateConfiguration(@org.jetbrains.annotations.NotNull Project project) {
      return createJ2EEConfigurationTemplate(this, project, myLocal);
    }
  }

  protected abstract RunConfiguration createJ2EEConfigurationTemplate(ConfigurationFactory factory, Project project, boolean isLocal);

  public abstract @Nullable AppServerIntegration getIntegration();
}
