package com.intellij.docker.remote.run.runtime;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * An image to build from an archived build context (a tar of the Dockerfile and the files it copies), tagged with the
 * image tag; with buildImageOnly, no container is created from it.
 */
public class DockerAgentBuildImageConfig extends DockerAgentDeploymentConfigImpl {
  private final File myArchive;
  private final boolean myBuildImageOnly;

  public DockerAgentBuildImageConfig(@NotNull String imageTag, @NotNull File archive, boolean buildImageOnly) {
    super(imageTag, null);
    myArchive = archive;
    myBuildImageOnly = buildImageOnly;
  }

  @Override
  public File getFile() {
    return myArchive;
  }

  @Override
  public boolean isFileArchive() {
    return true;
  }

  @Override
  public boolean isBuildImageOnly() {
    return myBuildImageOnly;
  }

  @Override
  public boolean isCreateContainerOnly() {
    return false;
  }
}
