// Stand-in for the host: one segment of a file path reference; no file system is searched here.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileReference implements PsiPolyVariantReference {
  private final FileReferenceSet myFileReferenceSet;
  private final TextRange myRange;
  private final int myIndex;
  private final String myText;

  public FileReference(@NotNull FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
    myFileReferenceSet = fileReferenceSet;
    myRange = range;
    myIndex = index;
    myText = text;
  }

  public @NotNull FileReferenceSet getFileReferenceSet() {
    return myFileReferenceSet;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myFileReferenceSet.getElement();
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return myRange;
  }

  @Override
  public @NotNull String getCanonicalText() {
    return myText;
  }

  public int getIndex() {
    return myIndex;
  }

  public boolean isLast() {
    return myIndex == myFileReferenceSet.getAllReferences().length - 1;
  }

  /** The name of the file to create when the segment resolves to nothing. */
  public @NotNull String getFileNameToCreate() {
    return getCanonicalText();
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return ResolveResult.EMPTY_ARRAY;
  }

  @Override
  public @Nullable com.intellij.psi.PsiFileSystemItem resolve() {
    return null;
  }

  /** Fixes offered when the segment resolves to nothing; none here. */
  public com.intellij.codeInspection.LocalQuickFix @NotNull [] getQuickFixes() {
    return com.intellij.codeInspection.LocalQuickFix.EMPTY_ARRAY;
  }

  /** The text of this segment. */
  public @NotNull String getText() {
    return myText;
  }

  /** Adds the files named by the text in the context to the result; no file system is searched here. */
  protected void innerResolveInContext(@NotNull String text, @NotNull com.intellij.psi.PsiFileSystemItem context,
                                       @NotNull java.util.Collection<ResolveResult> result, boolean caseSensitive) {
  }

  /** Points the reference at the element, by an absolute path if asked; nothing is rewritten here. */
  public PsiElement bindToElement(@NotNull PsiElement element, boolean absolute) throws com.intellij.util.IncorrectOperationException {
    return getElement();
  }

  protected PsiElement rename(String newName) throws com.intellij.util.IncorrectOperationException {
    return getElement();
  }

  protected PsiElement fixRefText(String name) {
    return getElement();
  }
}
