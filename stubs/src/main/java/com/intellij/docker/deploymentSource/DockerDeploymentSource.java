// Stand-in for the host: a Docker deployment source (image, Dockerfile or compose file).
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

public interface DockerDeploymentSource extends DeploymentSource {
  String getPresentableDeploymentName(DockerDeploymentConfiguration configuration, boolean hasDeploymentRuntime);
}
