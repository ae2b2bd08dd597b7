/*
 * Extends Sass/SCSS import resolution with Ruby-project rules. The reference set adds the explicit
 * load-path directories of the element's module to the default search roots and makes every path
 * segment a RubySassScssImportReference. Those references accept compound extensions such as
 * ".css.scss" and strip both parts when needed. When a missing file is to be created, they suggest
 * a name with an extension and a partial prefix. If the importing file itself has a compound name,
 * they retry resolution with extra extension variants.
 */
package org.jetbrains.plugins.ruby.sass.codeInsight.references;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2.LoadPathUtil;
import org.jetbrains.plugins.scss.references.SassScssImportReference;
import org.jetbrains.plugins.scss.references.SassScssImportReferenceSet;

public class RubySassScssImportReferenceSet extends SassScssImportReferenceSet {

  public RubySassScssImportReferenceSet(@NotNull PsiElement element, @NotNull String text, @NotNull TextRange range, @Nullable FileType... fileTypes) {
    super(element, text, range, fileTypes);
  }

  @NotNull
  public FileReference createFileReference(TextRange range, int index, String text) {
    // Every segment of the import text gets the nested reference type, so the compound-extension
    // and partial rules below apply to each of them.
    @NotNull
    final FileReference reference = new RubySassScssImportReference(this, range, index, text);
    return reference;
  }

  @Override
  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    @NotNull
    final Collection<PsiFileSystemItem> result = super.computeDefaultContexts();

    // try to resolve it to the gem/lib
    @Nullable
    final Collection<VirtualFile> loadPaths = ContainerUtil.newArrayList();
    // Directories from the module's explicit load path are collected here and then searched after
    // the default contexts from super.
    LoadPathUtil.appendExplicitLoadPath(loadPaths, ModuleUtilCore.findModuleForPsiElement(getElement()));
    // mapNotNull drops any directory for which no PSI item is found, so only usable roots are
    // added to the result.
    result.addAll(ContainerUtil.mapNotNull(loadPaths, new Function<VirtualFile, PsiFileSystemItem>() {
      public PsiFileSystemItem fun(VirtualFile s) {
        return FileReferenceHelper.getPsiFileSystemItem(getElement().getManager(), s);
      }
    }));

    return result;
  }

  private static class RubySassScssImportReference extends SassScssImportReference {

    public RubySassScssImportReference(@NotNull FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
      super (fileReferenceSet, range, index, text);
    }

    protected boolean partialSupported(PsiElement element) {
      // Only stylesheet files can be treated as partials.
      return element instanceof StylesheetFile;
    }

    protected boolean partialSupported(@NotNull String path) {
      return endsWithExtensions(path, "scss") ||
             endsWithExtensions(path, "sass") ||
             endsWithExtensions(path, "css");
    }

    @NotNull
    @Override
    protected String dismissExtensionIfNeeded(@NotNull String path) {
      // withoutExtension is applied twice so that both parts of a compound extension go, for
      // example "main.css.scss" becomes "main"; other paths follow the parent's rule.
      return (endsWithExtensions(path, "css", "sass") ||
          endsWithExtensions(path, "css", "scss"))
          ? withoutExtension(
          withoutExtension(path)
      ) : super.dismissExtensionIfNeeded(path);
    }

    @NotNull
    public String getFileNameToCreate() {
      String result = getCanonicalText();
      // Only the last segment is a file name, so directory segments are returned without any
      // extension or prefix.
      if (!isLast()) {
        return result;
      }

      // add extension by default
      if (!endsWithExtensions(result, "scss") &&
          !endsWithExtensions(result, "sass") &&
          !endsWithExtensions(result, "css")) {
        @NotNull
        final VirtualFile virtualFile = getElement().getContainingFile().getVirtualFile();
        // With no virtual file there is no extension to copy, and the name keeps whatever it had.
        // For example, "foo" imported from "app.scss" becomes "foo.css.scss".
        if (virtualFile != null) {
          @NotNull
          final String originalExtension = virtualFile.getExtension();
          result += String.format(".%s.%s", "css", originalExtension);
        }
      }

      // add prefix if needed
      if ((endsWithExtensions(result, "scss") ||
           endsWithExtensions(result, "sass")) &&
           !result.startsWith("_")) {
        return "_" + result;
      }
      return result;
    }

    @Override
    protected Collection<ResolveResult> innerResolveWithNameVariants(boolean caseSensitively, @NotNull String canonicalText) {
      @NotNull
      final Collection<ResolveResult> result = super.innerResolveWithNameVariants(caseSensitively, canonicalText);
      // Now ruby support extensions handling like *.css.sass or *.css.scss
      @NotNull
      final String fileName = getElement().getContainingFile().getName();
      // The fallback runs only when the parent found nothing and the importing file has a compound
      // ".css.sass" or ".css.scss" name.
      if (result.isEmpty() &&
          (endsWithExtensions(fileName, "css", "sass") ||
           endsWithExtensions(fileName, "css", "scss"))) {
        // The plain ".css" variant is tried first. Only if it also fails are the four other
        // variants tried, and their hits are all collected.
        result.addAll(innerResolve(caseSensitively, withExtensions(canonicalText, "css")));
        if (result.isEmpty()) {
          result.addAll(innerResolve(caseSensitively, withExtensions(canonicalText, "scss")));
          result.addAll(innerResolve(caseSensitively, withExtensions(canonicalText, "sass")));
          result.addAll(innerResolve(caseSensitively, withExtensions(canonicalText, "css", "sass")));
          result.addAll(innerResolve(caseSensitively, withExtensions(canonicalText, "css", "scss")));
        }
      }
      return result;
    }
  }
}
