// Stand-in for the host: the project's files that have problems, as the project view marks them (no project view here).
package com.intellij.problems;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WolfTheProblemSolver {
  private static final Map<Project, WolfTheProblemSolver> ourInstances = new ConcurrentHashMap<>();

  public static @NotNull WolfTheProblemSolver getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, p -> new WolfTheProblemSolver());
  }

  /** Marks the file in the project view (no project view here). */
  public void reportProblemsFromExternalSource(@NotNull VirtualFile file, @NotNull Object source) {
  }

  public void clearProblemsFromExternalSource(@Nullable VirtualFile file, @NotNull Object source) {
  }

  public boolean hasSyntaxErrors(@NotNull VirtualFile file) {
    return false;
  }
}
