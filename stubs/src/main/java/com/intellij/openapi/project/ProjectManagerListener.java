// Stand-in for the host: hears projects open and close.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public interface ProjectManagerListener {
  default void projectOpened(@NotNull Project project) {
  }

  default void projectClosed(@NotNull Project project) {
  }
}
