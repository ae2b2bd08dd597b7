package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentRepositoryConfig;

/** A repository model as the Docker agent takes it: the image's qualified tag, "repository:tag". */
public class DockerAgentRepositoryConfigImpl implements DockerAgentRepositoryConfig {
  private final DockerRepositoryModel myModel;

  public DockerAgentRepositoryConfigImpl(DockerRepositoryModel model) {
    myModel = model;
  }

  @Override
  public String getQualifiedTag() {
    return myModel.getRepository() + ":" + myModel.getTag();
  }
}
