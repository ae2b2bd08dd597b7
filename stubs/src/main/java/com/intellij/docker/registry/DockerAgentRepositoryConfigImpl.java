// Stand-in for the host: a repository model handed to the Docker agent.
package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentRepositoryConfig;

public class DockerAgentRepositoryConfigImpl implements DockerAgentRepositoryConfig {
  public DockerAgentRepositoryConfigImpl(DockerRepositoryModel model) {
  }

  @Override
  public String getQualifiedTag() {
    return "";
  }
}
