// Stand-in for the host: the Spring plug-in's library check (no project has Spring here).
package com.intellij.spring;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class SpringLibraryUtil {
  public static boolean hasSpringLibrary(@NotNull Project project) {
    return false;
  }
}
