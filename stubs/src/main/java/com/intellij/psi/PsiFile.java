// Stand-in for the host: a file of a PSI tree.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface PsiFile extends PsiElement, PsiFileSystemItem, NavigatablePsiElement, PsiNamedElement, com.intellij.navigation.NavigationItem {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  /** The file's virtual file, or null for a file that lives only in memory (unannotated, as the host's). */
  default VirtualFile getVirtualFile() {
    return null;
  }

  default @Nullable PsiDirectory getContainingDirectory() {
    return null;
  }

  @Override
  default @Nullable PsiDirectory getParent() {
    return getContainingDirectory();
  }

  default @Nullable PsiFile getContainingFile() {
    return this;
  }

  default @Nullable PsiFile getOriginalFile() {
    return this;
  }

  /** The type of the file's virtual file (none for a file held in memory only). */
  default @Nullable com.intellij.openapi.fileTypes.FileType getFileType() {
    VirtualFile file = getVirtualFile();
    return file == null ? null : file.getFileType();
  }

  /** A file lies in no other element's context (only a file injected into a host element would). */
  @Override
  default @Nullable PsiElement getContext() {
    return null;
  }

  @Override
  default @Nullable String getName() {
    VirtualFile file = getVirtualFile();
    return file == null ? null : file.getName();
  }

  /** The reference that an element at the offset or one up from it makes over the offset (its end counts), or null. */
  default @Nullable PsiReference findReferenceAt(int offset) {
    for (PsiElement element = findElementAt(offset); element != null && element != this; element = element.getParent()) {
      com.intellij.openapi.util.TextRange range = element.getTextRange();
      for (PsiReference reference : range == null ? PsiReference.EMPTY_ARRAY : element.getReferences()) {
        com.intellij.openapi.util.TextRange inFile = reference.getRangeInElement().shiftRight(range.getStartOffset());
        if (inFile.getStartOffset() <= offset && offset <= inFile.getEndOffset()) return reference;
      }
    }
    return null;
  }

  /** A file is visited as a file. */
  @Override
  default void accept(@org.jetbrains.annotations.NotNull PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  default @org.jetbrains.annotations.NotNull FileViewProvider getViewProvider() {
    return new FileViewProvider() { };
  }

  /** Grows with every change of the file; 0 here, where files do not change. */
  default long getModificationStamp() {
    return 0;
  }
}
