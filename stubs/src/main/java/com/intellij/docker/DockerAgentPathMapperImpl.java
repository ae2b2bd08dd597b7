// Stand-in for the host: maps project paths for the Docker agent (paths are kept as they are here).
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.openapi.project.Project;

public class DockerAgentPathMapperImpl implements DockerAgentPathMapper {
  public DockerAgentPathMapperImpl(Project project) {
  }

  @Override
  public String expandPath(String path) {
    return path;
  }

  @Override
  public String collapsePath(String path) {
    return path;
  }
}
