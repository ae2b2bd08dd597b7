// Stand-in for the host: the settings of a Docker deployment.
package com.intellij.docker;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;

public class DockerDeploymentConfiguration extends DeploymentConfiguration {
  private String myContainerName;
  private String myImageTag;

  public String getContainerName() {
    return myContainerName;
  }

  public void setContainerName(String containerName) {
    myContainerName = containerName;
  }

  public String getImageTag() {
    return myImageTag;
  }

  public void setImageTag(String imageTag) {
    myImageTag = imageTag;
  }
}
