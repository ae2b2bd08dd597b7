// Stand-in for the host: one segment of a file path reference, looked up in the folders the previous segment resolved to.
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

  /** Looks the text up in each context: the set's default folders for the first segment, else what the previous one resolved to. */
  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    java.util.Collection<com.intellij.psi.PsiFileSystemItem> contexts = new java.util.ArrayList<>();
    if (myIndex == 0) contexts.addAll(myFileReferenceSet.getDefaultContexts());
    else {
      for (ResolveResult previous : myFileReferenceSet.getReference(myIndex - 1).multiResolve(incompleteCode)) {
        if (previous.getElement() instanceof com.intellij.psi.PsiFileSystemItem item) contexts.addAll(myFileReferenceSet.getContextByFileSystemItem(item));
      }
    }
    java.util.Collection<ResolveResult> result = new java.util.LinkedHashSet<>();
    for (com.intellij.psi.PsiFileSystemItem context : contexts) innerResolveInContext(myText, context, result, true);
    return result.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @Override
  public @Nullable com.intellij.psi.PsiFileSystemItem resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 ? (com.intellij.psi.PsiFileSystemItem)results[0].getElement() : null;
  }

  /** Fixes offered when the segment resolves to nothing; none here. */
  public com.intellij.codeInspection.LocalQuickFix @NotNull [] getQuickFixes() {
    return com.intellij.codeInspection.LocalQuickFix.EMPTY_ARRAY;
  }

  /** The text of this segment. */
  public @NotNull String getText() {
    return myText;
  }

  /** Adds what the text names in the context to the result: the context for "." or "", its parent for "..", else its file or folder of that name. */
  protected void innerResolveInContext(@NotNull String text, @NotNull com.intellij.psi.PsiFileSystemItem context,
                                       @NotNull java.util.Collection<ResolveResult> result, boolean caseSensitive) {
    com.intellij.openapi.vfs.VirtualFile dir = context.getVirtualFile();
    com.intellij.openapi.vfs.VirtualFile found = dir == null || !dir.isDirectory() ? null
      : text.isEmpty() || text.equals(".") ? dir : text.equals("..") ? dir.getParent() : dir.findChild(text);
    com.intellij.psi.PsiManager manager = context.getManager();
    PsiElement item = found == null ? null : found.isDirectory() ? manager.findDirectory(found) : manager.findFile(found);
    if (item != null) result.add(new com.intellij.psi.PsiElementResolveResult(item));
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
