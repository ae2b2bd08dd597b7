// Stand-in for the host: basic PSI helpers.
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class PsiUtilCore {
  /** The language of the element; for a leaf, that of the element holding it (a token's own is its lexer's). */
  public static @org.jetbrains.annotations.NotNull com.intellij.lang.Language findLanguageFromElement(@org.jetbrains.annotations.NotNull PsiElement element) {
    PsiElement holder = element.getFirstChild() == null ? element.getParent() : null;
    return (holder != null ? holder : element).getLanguage();
  }

  private PsiUtilCore() {
  }

  /** A marker element that stands for no element, where null cannot be used. */
  public static final PsiElement NULL_PSI_ELEMENT = new com.intellij.psi.impl.FakePsiElement() {
    @Override
    public String toString() {
      return "NULL_PSI_ELEMENT";
    }
  };

  public static @Nullable VirtualFile getVirtualFile(@Nullable PsiElement element) {
    // No validity checks here; IntelliJ returns null for an invalid element or file, and when the
    // containing file has no virtual file it falls back to its original file's.
    if (element == null) return null;
    if (element instanceof com.intellij.psi.PsiFileSystemItem item && !(element instanceof PsiFile)) return item.getVirtualFile();
    PsiFile file = element instanceof PsiFile f ? f : element.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }

  public static @Nullable com.intellij.psi.tree.IElementType getElementType(@Nullable PsiElement element) {
    com.intellij.lang.ASTNode node = element == null ? null : element.getNode();
    return node == null ? null : node.getElementType();
  }

  public static @Nullable com.intellij.psi.tree.IElementType getElementType(@Nullable com.intellij.lang.ASTNode node) {
    return node == null ? null : node.getElementType();
  }

  public static PsiElement @org.jetbrains.annotations.NotNull [] toPsiElementArray(@org.jetbrains.annotations.NotNull java.util.Collection<? extends PsiElement> collection) {
    return collection.toArray(PsiElement.EMPTY_ARRAY);
  }

  /** Whether one of the element's direct children is a parse error. */
  public static boolean hasErrorElementChild(@org.jetbrains.annotations.NotNull PsiElement element) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof com.intellij.psi.PsiErrorElement) return true;
    }
    return false;
  }

  public static @Nullable PsiElement findFileSystemItem(@Nullable com.intellij.openapi.project.Project project, @Nullable VirtualFile file) {
    if (project == null || file == null || !file.isValid()) return null;
    com.intellij.psi.PsiManager manager = com.intellij.psi.PsiManager.getInstance(project);
    return file.isDirectory() ? (PsiElement)manager.findDirectory(file) : manager.findFile(file);
  }
}
