// Stand-in for the host: the project's files that have problems, as the project view marks them.
package com.intellij.problems;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WolfTheProblemSolver {
  private static final Map<Project, WolfTheProblemSolver> ourInstances = new ConcurrentHashMap<>();

  /** For each file with problems, the sources that reported them. */
  private final Map<VirtualFile, Set<Object>> myProblems = new ConcurrentHashMap<>();

  public static @NotNull WolfTheProblemSolver getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, p -> new WolfTheProblemSolver());
  }

  public void reportProblemsFromExternalSource(@NotNull VirtualFile file, @NotNull Object source) {
    myProblems.computeIfAbsent(file, f -> ConcurrentHashMap.newKeySet()).add(source);
  }

  public void clearProblemsFromExternalSource(@Nullable VirtualFile file, @NotNull Object source) {
    if (file == null) return;
    Set<Object> sources = myProblems.get(file);
    if (sources != null) sources.remove(source);
  }

  public boolean isProblemFile(@NotNull VirtualFile file) {
    Set<Object> sources = myProblems.get(file);
    return sources != null && !sources.isEmpty();
  }

  public boolean hasSyntaxErrors(@NotNull VirtualFile file) {
    return false;
  }
}
