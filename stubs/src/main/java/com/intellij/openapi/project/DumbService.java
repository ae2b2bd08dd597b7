// Stand-in for the host: tells whether indexes are being built (they never are here).
package com.intellij.openapi.project;

import com.intellij.openapi.project.Project;

public class DumbService {
  public static boolean isDumb(Project project) {
    return false;
  }
}
