package com.intellij.lang.typescript.psi;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Checks the reference-path comments of TypeScript files and reports the files they include from
 * outside the project.
 */
public interface TypeScriptReferencePathValidator {
  /** A validator that finds no out-of-project reference and reports nothing. */
  TypeScriptReferencePathValidator EMPTY = new TypeScriptReferencePathValidator() {
    @Override
    public boolean hasOutOfProjectReferences(@NotNull JSFile file) {
      return false;
    }

    @Override
    public @NotNull Collection<VirtualFile> getOutOfProjectReferences(@NotNull JSFile file) {
      return java.util.Collections.emptyList();
    }

    @Override
    public void checkReferences(@NotNull PsiComment comment, @NotNull AnnotationHolder holder) {
    }
  };

  boolean hasOutOfProjectReferences(@NotNull JSFile file);

  @NotNull
  Collection<VirtualFile> getOutOfProjectReferences(@NotNull JSFile file);

  void checkReferences(@NotNull PsiComment comment, @NotNull AnnotationHolder holder);
}
