// Stand-in for the host: runs build tasks of a project (nothing is built here and no notification comes).
package com.intellij.task;

import com.intellij.openapi.project.Project;
import com.intellij.packaging.artifacts.Artifact;

public class ProjectTaskManager {
  private static final ProjectTaskManager ourInstance = new ProjectTaskManager();

  public static ProjectTaskManager getInstance(Project project) {
    return ourInstance;
  }

  public void build(Artifact[] artifacts, ProjectTaskNotification callback) {
  }
}
