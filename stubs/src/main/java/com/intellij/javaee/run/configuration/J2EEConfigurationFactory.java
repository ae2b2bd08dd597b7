// Stand-in for the host: builds application-server run configurations (of the factory's type, for the project, over the server model).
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
    return new ServerRunConfiguration(factory, project, serverModel, integration, isLocal, null);
  }

  /** A configuration that starts its server, when local, with the policy's Java command line. */
  public RunConfiguration createJ2EERunConfiguration(ConfigurationFactory factory, Project project, ServerModel serverModel,
                                                     AppServerIntegration integration, boolean isLocal,
                                                     JavaCommandLineStartupPolicy startupPolicy) {
    return new ServerRunConfiguration(factory, project, serverModel, integration, isLocal, startupPolicy);
  }
}
