// Stand-in for the host: an environment variable of a container.
package com.intellij.docker.agent.settings;

public interface DockerEnvVar {
  String getName();

  String getValue();
}
