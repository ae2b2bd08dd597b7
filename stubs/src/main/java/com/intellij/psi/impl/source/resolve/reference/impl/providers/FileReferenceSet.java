// Stand-in for the host: a path in an element's text, split at '/' into one file reference per segment.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileReferenceSet {
  private final String myPathString;
  private final PsiElement myElement;
  private final int myStartInElement;
  protected FileReference[] myReferences;

  public FileReferenceSet(@NotNull String str, @NotNull PsiElement element, int startInElement) {
    myPathString = str;
    myElement = element;
    myStartInElement = startInElement;
  }

  public FileReferenceSet(@NotNull String str, @NotNull PsiElement element, int startInElement,
                          @org.jetbrains.annotations.Nullable com.intellij.psi.PsiReferenceProvider provider, boolean caseSensitive) {
    this(str, element, startInElement);
  }

  public FileReferenceSet(@NotNull String str, @NotNull PsiElement element, int startInElement,
                          @org.jetbrains.annotations.Nullable com.intellij.psi.PsiReferenceProvider provider, boolean caseSensitive,
                          boolean endingSlashNotAllowed, com.intellij.openapi.fileTypes.FileType @org.jetbrains.annotations.Nullable [] suitableFileTypes) {
    this(str, element, startInElement, provider, caseSensitive, endingSlashNotAllowed, suitableFileTypes, true);
  }

  /** With init false, the references are made later (by reparse or on first use). */
  public FileReferenceSet(@NotNull String str, @NotNull PsiElement element, int startInElement,
                          @org.jetbrains.annotations.Nullable com.intellij.psi.PsiReferenceProvider provider, boolean caseSensitive,
                          boolean endingSlashNotAllowed, com.intellij.openapi.fileTypes.FileType @org.jetbrains.annotations.Nullable [] suitableFileTypes,
                          boolean init) {
    this(str, element, startInElement);
    if (init) {
      reparse();
    }
  }

  /** Splits the path into its references again. */
  protected void reparse() {
    myReferences = null;
    getAllReferences();
  }

  /** The file holding the element, or null. */
  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile getContainingFile() {
    return myElement.getContainingFile();
  }

  /** The PSI directories of the virtual files that are directories. */
  protected @NotNull Collection<PsiFileSystemItem> toFileSystemItems(com.intellij.openapi.vfs.VirtualFile @NotNull ... files) {
    com.intellij.psi.PsiManager manager = com.intellij.psi.PsiManager.getInstance(myElement.getProject());
    List<PsiFileSystemItem> result = new ArrayList<>();
    for (com.intellij.openapi.vfs.VirtualFile file : files) {
      PsiFileSystemItem item = file.isDirectory() ? manager.findDirectory(file) : null;
      if (item != null) {
        result.add(item);
      }
    }
    return result;
  }

  public @NotNull PsiElement getElement() {
    return myElement;
  }

  public @NotNull String getPathString() {
    return myPathString;
  }

  public FileReference createFileReference(TextRange range, int index, String text) {
    return new FileReference(this, range, index, text);
  }

  public FileReference @NotNull [] getAllReferences() {
    if (myReferences == null) {
      List<FileReference> references = new ArrayList<>();
      int start = 0;
      String[] segments = myPathString.split("/", -1);
      for (int i = 0; i < segments.length; i++) {
        TextRange range = TextRange.from(myStartInElement + start, segments[i].length());
        references.add(createFileReference(range, i, segments[i]));
        start += segments[i].length() + 1;
      }
      myReferences = references.toArray(new FileReference[0]);
    }
    return myReferences;
  }

  /** The folders the path is resolved from. */
  public @NotNull Collection<PsiFileSystemItem> getDefaultContexts() {
    return computeDefaultContexts();
  }

  /** Whether an absolute path written by the reference starts with a slash. */
  public boolean absoluteUrlNeedsStartSlash() {
    return true;
  }

  /** The folder of the element's file for a relative path; none for an absolute one. */
  public @NotNull Collection<PsiFileSystemItem> computeDefaultContexts() {
    return isAbsolutePathReference() ? new ArrayList<>() : getParentDirectoryContext();
  }

  /** The folders a path segment is looked up in, given the item the previous segment resolved to: the item itself. */
  public @NotNull Collection<PsiFileSystemItem> getContextByFileSystemItem(@NotNull PsiFileSystemItem item) {
    return java.util.Collections.singletonList(item);
  }

  /** The directory holding the element's file (the original of a copy), if it has one. */
  protected @NotNull Collection<PsiFileSystemItem> getParentDirectoryContext() {
    com.intellij.psi.PsiFile file = getContainingFile();
    com.intellij.psi.PsiDirectory directory = file == null ? null : file.getOriginalFile().getContainingDirectory();
    Collection<PsiFileSystemItem> result = new ArrayList<>();
    if (directory != null) result.add(directory);
    return result;
  }

  /** Whether the including file's own folder is among the contexts. */
  protected boolean useIncludingFileAsContext() {
    return true;
  }

  /** Which files and folders completion offers: all of them. */
  protected com.intellij.openapi.util.Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
    return com.intellij.openapi.util.Conditions.alwaysTrue();
  }

  /** Whether an unresolved path is not an error. */
  protected boolean isSoft() {
    return false;
  }

  public boolean isEndingSlashNotAllowed() {
    return false;
  }

  public boolean isAbsolutePathReference() {
    return getPathString().startsWith("/");
  }

  public FileReference getReference(int index) {
    return getAllReferences()[index];
  }

  /** The file or folder the whole path resolves to: what its last reference resolves to (null for none). */
  public @org.jetbrains.annotations.Nullable PsiFileSystemItem resolve() {
    FileReference[] references = getAllReferences();
    return references.length == 0 ? null : references[references.length - 1].resolve();
  }
}
