// Stand-in for the host: a container port published on the host.
package com.intellij.docker.agent.settings;

public interface DockerPortBinding {
  int getContainerPort();

  int getHostPort();
}
