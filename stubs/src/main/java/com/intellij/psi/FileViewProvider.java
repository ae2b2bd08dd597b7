// Stand-in for the host: the PSI views of one file.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface FileViewProvider {
  default @Nullable PsiElement findElementAt(int offset) {
    return null;
  }

  default @Nullable PsiElement findElementAt(int offset, @org.jetbrains.annotations.NotNull com.intellij.lang.Language language) {
    return null;
  }

  /** The leaf at the offset in the tree of that language class: none here. */
  default @Nullable PsiElement findElementAt(int offset, @org.jetbrains.annotations.NotNull Class<? extends com.intellij.lang.Language> languageClass) {
    return null;
  }

  default @Nullable PsiFile getPsi(@org.jetbrains.annotations.NotNull com.intellij.lang.Language language) {
    return null;
  }

  default @Nullable com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return null;
  }

  /** The text of the file. */
  default @org.jetbrains.annotations.NotNull CharSequence getContents() {
    return "";
  }

  /** The languages of the file's trees: none here. */
  default @org.jetbrains.annotations.NotNull java.util.Set<com.intellij.lang.Language> getLanguages() {
    return java.util.Collections.emptySet();
  }

  /** The PSI trees of the file, one for each of its languages. */
  default @org.jetbrains.annotations.NotNull java.util.List<PsiFile> getAllFiles() {
    java.util.List<PsiFile> files = new java.util.ArrayList<>();
    for (com.intellij.lang.Language language : getLanguages()) {
      PsiFile file = getPsi(language);
      if (file != null) files.add(file);
    }
    return files;
  }

  /** The PSI manager of the project the file's trees belong to (here the default project's). */
  default @org.jetbrains.annotations.NotNull PsiManager getManager() {
    return PsiManager.getInstance(com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject());
  }

  /** Whether the file is a real one on disk rather than one made in memory. */
  default boolean isPhysical() {
    return getVirtualFile() != null;
  }
}
