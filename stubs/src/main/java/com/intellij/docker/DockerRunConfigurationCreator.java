// Stand-in for the host: creates and starts a Docker run configuration (none here).
package com.intellij.docker;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

public class DockerRunConfigurationCreator {
  public DockerRunConfigurationCreator(Project project) {
  }

  public void setupAndFireDeployment(DeploymentSource source, DockerDeploymentConfiguration configuration,
                                     RemoteServer<DockerCloudConfiguration> server) {
  }

  public DockerRunConfigurationCreator(Project project, Object server) {
  }
}
