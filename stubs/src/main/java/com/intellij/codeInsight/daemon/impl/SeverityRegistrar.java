// Stand-in for the host: the severities known to a project (here only the built-in ones).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeverityRegistrar {
  private static final SeverityRegistrar INSTANCE = new SeverityRegistrar();

  public static @NotNull SeverityRegistrar getSeverityRegistrar(@Nullable Project project) {
    return INSTANCE;
  }
}
