// Stand-in for the host: an image repository and tag for the Docker agent.
package com.intellij.docker.agent;

public interface DockerAgentRepositoryConfig {
  String getQualifiedTag();
}
