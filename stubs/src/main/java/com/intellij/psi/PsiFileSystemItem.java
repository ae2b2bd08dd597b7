// Stand-in for the host: a file or directory of the PSI.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiFileSystemItem extends PsiElement {
  default @Nullable String getName() {
    return null;
  }

  default boolean isDirectory() {
    return false;
  }

  /** The item's virtual file (unannotated, as PsiFile's: a file that lives only in memory has none). */
  default com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return null;
  }

  @Override
  @Nullable PsiFileSystemItem getParent();

  /** Hands each child to the processor until it answers false; a stand-in item has no children. */
  default boolean processChildren(com.intellij.psi.search.PsiElementProcessor<PsiFileSystemItem> processor) {
    return true;
  }
}
