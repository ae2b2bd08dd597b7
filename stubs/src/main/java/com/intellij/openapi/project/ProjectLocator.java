// Stand-in for the host: finds the open project a file belongs to.
package com.intellij.openapi.project;

import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectLocator {
  private static final ProjectLocator ourInstance = new ProjectLocator();

  public static @NotNull ProjectLocator getInstance() {
    return ourInstance;
  }

  /** No project is open in the stand-in. */
  public @Nullable Project guessProjectForFile(@Nullable VirtualFile file) {
    return null;
  }

  /** The open projects the file belongs to: the one guessProjectForFile finds, if any. */
  public @NotNull java.util.Collection<Project> getProjectsForFile(@NotNull VirtualFile file) {
    Project project = guessProjectForFile(file);
    return project == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(project);
  }

  /** Makes guessProjectForFile prefer the project for the file until the token is closed. */
  public static @NotNull AccessToken withPreferredProject(@NotNull VirtualFile file, @NotNull Project project) {
    return AccessToken.EMPTY_ACCESS_TOKEN;
  }

  /** Makes guessProjectForFile prefer the project for the file until the token is closed (no effect here). */
  public static @NotNull AccessToken runWithPreferredProject(@Nullable VirtualFile file, @NotNull Project project) {
    return AccessToken.EMPTY_ACCESS_TOKEN;
  }

  /** Computes with the project preferred for the file. */
  public static <T> T computeWithPreferredProject(@NotNull VirtualFile file, @NotNull Project project, @NotNull com.intellij.openapi.util.Computable<T> computable) {
    return computable.compute();
  }
}
