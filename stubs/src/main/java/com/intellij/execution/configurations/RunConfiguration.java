// Stand-in for the host: a run configuration.
package com.intellij.execution.configurations;

public interface RunConfiguration extends RunProfile {

  default @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project getProject() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable ConfigurationType getType() {
    return null;
  }
}
