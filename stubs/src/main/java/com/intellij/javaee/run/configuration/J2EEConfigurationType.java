// Stand-in for the host: the base of application-server run configuration types.
package com.intellij.javaee.run.configuration;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javaee.appServerIntegrations.AppServerIntegration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public abstract class J2EEConfigurationType implements ConfigurationType {
  protected abstract RunConfiguration createJ2EEConfigurationTemplate(ConfigurationFactory factory, Project project, boolean isLocal);

  public abstract @Nullable AppServerIntegration getIntegration();
}
