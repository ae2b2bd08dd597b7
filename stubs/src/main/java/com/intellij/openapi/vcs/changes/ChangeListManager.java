// Stand-in for the host: the version-control change lists of a project (nothing is tracked here).
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;

public class ChangeListManager {
  public static ChangeListManager getInstance(Project project) {
    return new ChangeListManager();
  }

  public void addDirectoryToIgnoreImplicitly(String path) {
  }
}
