// Stand-in for the host: one segment of a Sass/SCSS @import path, with the extension helpers of Sass imports; a segment resolves to the
// child of that name in the directories the previous segment resolved to (the first: the importing file's directory and the default
// contexts), the last one also to the file of that name with a Sass extension or to its partial.
package org.jetbrains.plugins.scss.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;

public class SassScssImportReference extends FileReference {
  public SassScssImportReference(@NotNull FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
    super(fileReferenceSet, range, index, text);
  }

  protected boolean partialSupported(PsiElement element) {
    return false;
  }

  /** Whether a file of this name may have a partial ("_" before its name): Sass and SCSS files may. */
  protected boolean partialSupported(@NotNull String path) {
    return endsWithExtensions(path, "scss") || endsWithExtensions(path, "sass");
  }

  /** The path as written; Sass itself keeps the extension. */
  protected @NotNull String dismissExtensionIfNeeded(@NotNull String path) {
    return path;
  }

  protected Collection<ResolveResult> innerResolve(boolean caseSensitively, @NotNull String text) {
    Collection<ResolveResult> result = new ArrayList<>();
    com.intellij.psi.PsiManager manager = com.intellij.psi.PsiManager.getInstance(getElement().getProject());
    for (VirtualFile directory : getContexts()) {
      for (VirtualFile child : directory.getChildren()) {
        if (caseSensitively ? !child.getName().equals(text) : !child.getName().equalsIgnoreCase(text)) continue;
        PsiElement item = child.isDirectory() ? manager.findDirectory(child) : manager.findFile(child);
        if (item != null) result.add(new PsiElementResolveResult(item));
      }
    }
    return result;
  }

  /** The directories this segment is looked up in: for the first, the importing file's own and the default contexts. */
  private @NotNull Collection<VirtualFile> getContexts() {
    Collection<VirtualFile> contexts = new ArrayList<>();
    if (getIndex() == 0) {
      com.intellij.psi.PsiFile file = getElement().getContainingFile();
      VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
      if (virtualFile != null && virtualFile.getParent() != null) contexts.add(virtualFile.getParent());
      for (PsiFileSystemItem item : getFileReferenceSet().computeDefaultContexts()) {
        if (item.getVirtualFile() != null && !contexts.contains(item.getVirtualFile())) contexts.add(item.getVirtualFile());
      }
      return contexts;
    }
    for (ResolveResult previous : getFileReferenceSet().getAllReferences()[getIndex() - 1].multiResolve(false)) {
      if (previous.getElement() instanceof com.intellij.psi.PsiDirectory directory) contexts.add(directory.getVirtualFile());
    }
    return contexts;
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return innerResolveWithNameVariants(true, getCanonicalText()).toArray(ResolveResult.EMPTY_ARRAY);
  }

  @Override
  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiFileSystemItem resolve() {
    ResolveResult[] results = multiResolve(false);
    PsiElement element = results.length == 1 ? results[0].getElement() : null;
    return element instanceof com.intellij.psi.PsiFileSystemItem ? (com.intellij.psi.PsiFileSystemItem)element : null;
  }

  /**
   * Sass's lookup: the name as written; for the last segment then the name with each Sass extension (unless it has one),
   * each of these tried as a partial where partials are supported for it; the first name that resolves wins.
   */
  protected Collection<ResolveResult> innerResolveWithNameVariants(boolean caseSensitively, @NotNull String canonicalText) {
    Collection<ResolveResult> result = innerResolve(caseSensitively, canonicalText);
    if (!result.isEmpty() || !isLast()) return result;
    java.util.List<String> names = new ArrayList<>(java.util.List.of(canonicalText));
    if (!partialSupported(canonicalText)) names.addAll(java.util.List.of(withExtensions(canonicalText, "scss"), withExtensions(canonicalText, "sass")));
    for (String name : names) {
      if (!name.equals(canonicalText)) result.addAll(innerResolve(caseSensitively, name));
      if (result.isEmpty() && !name.startsWith("_") && partialSupported(name)) result.addAll(innerResolve(caseSensitively, "_" + name));
      if (!result.isEmpty()) break;
    }
    return result;
  }

  /** Whether the path ends with these extensions in this order: ("a.css.scss", "css", "scss") is true. */
  protected static boolean endsWithExtensions(@NotNull String path, String @NotNull ... extensions) {
    return path.endsWith("." + String.join(".", extensions));
  }

  /** The path without its last extension. */
  protected static @NotNull String withoutExtension(@NotNull String path) {
    int dot = path.lastIndexOf('.');
    return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
  }

  /** The path with these extensions appended. */
  protected static @NotNull String withExtensions(@NotNull String path, String @NotNull ... extensions) {
    return path + "." + String.join(".", extensions);
  }
}
