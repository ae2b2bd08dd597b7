// Stand-in for the host: a Dockerfile to build and run.
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/**
 * Each getter returns a new empty collection, false or null, so changes to a returned collection
 * are lost.
 */
public class DockerfileDeploymentSource implements DockerDeploymentSource {
  private final VirtualFile myDockerFile;

  public DockerfileDeploymentSource(Project project, VirtualFile dockerFile) {
    myDockerFile = dockerFile;
  }

  @Override
  public File getFile() {
    return new File(myDockerFile.getPath());
  }

  @Override
  public String getPresentableName() {
    return myDockerFile.getName();
  }

  @Override
  public String getPresentableDeploymentName(DockerDeploymentConfiguration configuration, boolean hasDeploymentRuntime) {
    return "Dockerfile: " + getPresentableName();
  }
}
