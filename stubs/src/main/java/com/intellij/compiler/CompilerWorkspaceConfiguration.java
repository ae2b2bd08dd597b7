// Stand-in for the host: the per-workspace compiler options.
package com.intellij.compiler;

import com.intellij.openapi.project.Project;

public class CompilerWorkspaceConfiguration {
  public static CompilerWorkspaceConfiguration getInstance(Project project) {
    return new CompilerWorkspaceConfiguration();
  }

  public boolean useOutOfProcessBuild() {
    return true;
  }
}
