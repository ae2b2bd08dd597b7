// Stand-in for the host: one segment of a Sass/SCSS @import path, with the extension helpers of Sass imports; no file system is searched here.
package org.jetbrains.plugins.scss.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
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

  protected boolean partialSupported(@NotNull String path) {
    return false;
  }

  /** The path as written; Sass itself keeps the extension. */
  protected @NotNull String dismissExtensionIfNeeded(@NotNull String path) {
    return path;
  }

  protected Collection<ResolveResult> innerResolve(boolean caseSensitively, @NotNull String text) {
    return new ArrayList<>();
  }

  protected Collection<ResolveResult> innerResolveWithNameVariants(boolean caseSensitively, @NotNull String canonicalText) {
    return innerResolve(caseSensitively, canonicalText);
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
