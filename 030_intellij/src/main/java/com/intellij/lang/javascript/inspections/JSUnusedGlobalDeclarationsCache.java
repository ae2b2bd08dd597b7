package com.intellij.lang.javascript.inspections;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.Set;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * A project's store of each file's unused global declarations, computed ahead of the inspection.
 */
public interface JSUnusedGlobalDeclarationsCache {
  /** Recomputes every tracked file and the files open in editors. */
  void restart();

  /** Recomputes one file, tracking it from now on. */
  void restartFile(@NotNull VirtualFile file);

  /** Stops tracking the file. */
  void fileIsNotInterestingAnyMore(@NotNull VirtualFile file);

  /** The file's unused global declarations, once computed. */
  Future<Set<PsiElement>> getUnusedDeclarationsFuture(@NotNull VirtualFile file);
}
