// Stand-in for the host: remembers what was uploaded from a project.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;

public class ProjectDeploymentRevisionTracker {
  public static ProjectDeploymentRevisionTracker getInstance(Project project) {
    return project.getService(ProjectDeploymentRevisionTracker.class);
  }
}
