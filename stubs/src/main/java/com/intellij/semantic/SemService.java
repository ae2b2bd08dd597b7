// Stand-in for the host: the semantic service of a project.
package com.intellij.semantic;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class SemService {
  public static @NotNull SemService getSemService(@NotNull Project project) {
    return project.getService(SemService.class);
  }
}
