// Stand-in for the host: the project's compiler settings.
package com.intellij.compiler;

import com.intellij.openapi.project.Project;

public abstract class CompilerConfiguration {
  public static CompilerConfiguration getInstance(Project project) {
    return new CompilerConfigurationImpl();
  }
}
