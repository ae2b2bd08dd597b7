// Stand-in for the host: the Spring Boot plug-in's library check (no project has Spring Boot here).
package com.intellij.spring.boot.library;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class SpringBootLibraryUtil {
  public static boolean hasSpringBootLibrary(@NotNull Project project) {
    return false;
  }

  public enum SpringBootVersion {VERSION_1_3_0}

  public static boolean isAtLeastVersion(@NotNull com.intellij.openapi.module.Module module, @NotNull SpringBootVersion version) {
    return false;
  }
}
