// Stand-in for the host: a directory of a PSI tree.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiDirectory extends PsiFileSystemItem, com.intellij.navigation.NavigationItem {
  @Override
  @NotNull VirtualFile getVirtualFile();

  @Override
  default @Nullable String getName() {
    return getVirtualFile().getName();
  }

  @Override
  default boolean isDirectory() {
    return true;
  }

  @Override
  default @Nullable PsiDirectory getParent() {
    return null;
  }

  default PsiFile @NotNull [] getFiles() {
    return PsiFile.EMPTY_ARRAY;
  }

  default @Nullable PsiFile findFile(@NotNull String name) {
    return null;
  }

  default @NotNull PsiFile createFile(@NotNull String name) throws com.intellij.util.IncorrectOperationException {
    throw new com.intellij.util.IncorrectOperationException("Cannot create " + name + ": no file system here");
  }

  default PsiDirectory @NotNull [] getSubdirectories() {
    return new PsiDirectory[0];
  }
}
