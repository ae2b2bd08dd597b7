package com.intellij.docker;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;

/**
 * Finds the Dockerfiles of a project by name.
 */
public final class DockerDeploymentRuntimeProvider {
  private DockerDeploymentRuntimeProvider() {
  }

  /** The files named "Dockerfile" in the project, or in the project and its libraries. */
  public static Collection<VirtualFile> getDockerFiles(Project project, boolean includeLibraries) {
    GlobalSearchScope scope = includeLibraries ? GlobalSearchScope.allScope(project) : GlobalSearchScope.projectScope(project);
    return FilenameIndex.getVirtualFilesByName(project, "Dockerfile", scope);
  }
}
