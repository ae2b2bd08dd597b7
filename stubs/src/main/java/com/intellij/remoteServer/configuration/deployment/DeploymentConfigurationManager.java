// Stand-in for the host: the deploy run configurations of a project, as its run manager keeps them.
package com.intellij.remoteServer.configuration.deployment;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;

import java.util.List;

public class DeploymentConfigurationManager {
  private final Project myProject;

  private DeploymentConfigurationManager(Project project) {
    myProject = project;
  }

  public static DeploymentConfigurationManager getInstance(Project project) {
    return new DeploymentConfigurationManager(project);
  }

  /** The project's run configurations that deploy to a server of the type. */
  public List<RunnerAndConfigurationSettings> getDeploymentConfigurations(ServerType<?> serverType) {
    return RunManager.getInstance(myProject).getConfigurationSettingsList(DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(serverType));
  }
}
