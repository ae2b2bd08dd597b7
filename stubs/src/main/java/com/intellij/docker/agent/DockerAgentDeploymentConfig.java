// Stand-in for the host: what the Docker agent deploys.
package com.intellij.docker.agent;

public interface DockerAgentDeploymentConfig {
  String getImageTag();

  String getJSON();

  String sourceType();
}
