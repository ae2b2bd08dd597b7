// Stand-in for the host: the agent config that builds an image from an archived build context.
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;

import java.io.File;

public class DockerAgentBuildImageConfig implements DockerAgentDeploymentConfig {
  private final String myImageTag;
  private final File myArchive;
  private final boolean myBuildImageOnly;

  public DockerAgentBuildImageConfig(String imageTag, File archive, boolean buildImageOnly) {
    myImageTag = imageTag;
    myArchive = archive;
    myBuildImageOnly = buildImageOnly;
  }

  @Override
  public String getImageTag() {
    return myImageTag;
  }

  @Override
  public String getJSON() {
    return null;
  }

  @Override
  public String sourceType() {
    return DockerAgentSourceType.IMAGE.name();
  }
}
