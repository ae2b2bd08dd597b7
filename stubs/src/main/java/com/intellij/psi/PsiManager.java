// Stand-in for the host: the entry point of a project's PSI.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiManager {
  private final Project myProject;

  public PsiManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull PsiManager getInstance(@NotNull Project project) {
    // A project service in the host; a project that has none gets a plain one.
    PsiManager manager = project.getService(PsiManager.class);
    return manager != null ? manager : new PsiManager(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
    return null;
  }

  public @Nullable PsiDirectory findDirectory(@NotNull VirtualFile file) {
    return null;
  }

  /** The view provider of the file's trees (no trees here: none). */
  public @Nullable FileViewProvider findViewProvider(@NotNull VirtualFile file) {
    return null;
  }

  public boolean areElementsEquivalent(@Nullable PsiElement element1, @Nullable PsiElement element2) {
    return element1 == element2 || element1 != null && element1.equals(element2);
  }

  /** Drops cached resolve results (none are kept here). */
  public void dropPsiCaches() {
  }

  /** The keeper of the project's file views; this host keeps none, so a reload does nothing. */
  public @NotNull FileManagerEx getFileManagerEx() {
    return file -> { };
  }

  public interface FileManagerEx {
    /** Drops the file's views so that they are built again from its content. */
    void forceReload(@NotNull VirtualFile file);
  }

  /** The counter of the project's PSI changes. */
  public @NotNull com.intellij.psi.util.PsiModificationTracker getModificationTracker() {
    return com.intellij.psi.util.PsiModificationTracker.getInstance(getProject());
  }
}
