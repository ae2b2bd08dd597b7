// Stand-in for the host: a container the Docker agent creates from a deployment config.
package com.intellij.docker.agent;

public interface DockerAgentDeployment extends DockerAgentApplication {
  void deploy();
}
