// Stand-in for the host: builds application-server run configurations (of the factory's type, for the project).
package com.intellij.javaee.run.configuration;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javaee.appServerIntegrations.AppServerIntegration;
import com.intellij.javaee.run.execution.ExecutableObjectStartupPolicy;
import com.intellij.openapi.project.Project;

public abstract class J2EEConfigurationFactory {
  private static final J2EEConfigurationFactory INSTANCE = new J2EEConfigurationFactory() {
  };

  public static J2EEConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public RunConfiguration createJ2EERunConfiguration(ConfigurationFactory factory, Project project, ServerModel serverModel,
                                                     AppServerIntegration integration, boolean isLocal,
                                                     ExecutableObjectStartupPolicy startupPolicy) {
    return new RunConfiguration() {
      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public com.intellij.execution.configurations.ConfigurationType getType() {
        return factory == null ? null : factory.getType();
      }
    };
  }
}
