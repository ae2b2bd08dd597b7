// Stand-in for the host: the settings of a Docker deployment.
package com.intellij.docker;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;

public class DockerDeploymentConfiguration extends DeploymentConfiguration {
  private String myContainerName;
  private String myImageTag;
  private final java.util.List<com.intellij.docker.agent.settings.DockerPortBinding> myPortBindings = new java.util.ArrayList<>();
  private final java.util.List<com.intellij.docker.agent.settings.DockerEnvVar> myEnvVars = new java.util.ArrayList<>();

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

  /** The container ports published on the host. */
  public java.util.List<com.intellij.docker.agent.settings.DockerPortBinding> getPortBindings() {
    return myPortBindings;
  }

  /** The container's environment variables. */
  public java.util.List<com.intellij.docker.agent.settings.DockerEnvVar> getEnvVars() {
    return myEnvVars;
  }
}
