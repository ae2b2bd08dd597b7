// Stand-in for the host: creates Docker deployment settings for a source.
package com.intellij.docker;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

public class DockerDeploymentConfigurator {
  public DockerDeploymentConfigurator(Project project) {
  }

  public DockerDeploymentConfiguration createDefaultConfiguration(DeploymentSource source) {
    return new DockerDeploymentConfiguration();
  }
}
