// Stand-in for the host: a volume bound into a container.
package com.intellij.docker.agent.settings;

public interface DockerVolumeBinding {
  String getHostPath();

  String getContainerPath();
}
