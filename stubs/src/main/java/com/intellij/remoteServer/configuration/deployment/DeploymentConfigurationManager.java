// Stand-in for the host: the deploy run configurations of a project (none here).
package com.intellij.remoteServer.configuration.deployment;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;

import java.util.Collections;
import java.util.List;

public class DeploymentConfigurationManager {
  private static final DeploymentConfigurationManager INSTANCE = new DeploymentConfigurationManager();

  public static DeploymentConfigurationManager getInstance(Project project) {
    return INSTANCE;
  }

  public List<RunnerAndConfigurationSettings> getDeploymentConfigurations(ServerType<?> serverType) {
    return Collections.emptyList();
  }
}
