// Stand-in for the host: how the Docker agent maps paths.
package com.intellij.docker.agent;

public interface DockerAgentPathMapper {
  String expandPath(String path);

  String collapsePath(String path);
}
