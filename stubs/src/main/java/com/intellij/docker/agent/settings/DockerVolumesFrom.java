// Stand-in for the host: a container whose volumes are shared.
package com.intellij.docker.agent.settings;

public interface DockerVolumesFrom {
  default String getContainerId() {
    return null;
  }

  default boolean isReadOnly() {
    return false;
  }
}
