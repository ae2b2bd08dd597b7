// Stand-in for the host: finds the Dockerfiles of a project (no index here: none).
package com.intellij.docker;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

public final class DockerDeploymentRuntimeProvider {
  private DockerDeploymentRuntimeProvider() {
  }

  public static Collection<VirtualFile> getDockerFiles(Project project, boolean includeLibraries) {
    return Collections.emptyList();
  }
}
