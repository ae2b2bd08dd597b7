// Stand-in for the host: a container label.
package com.intellij.docker.agent.settings;

public interface DockerLabel {
  String getName();

  String getValue();
}
