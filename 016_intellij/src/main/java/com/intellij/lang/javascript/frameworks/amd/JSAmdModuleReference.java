/*
 * A file reference for AMD module paths that also carries a template name for creating a missing
 * file and a soft flag. Resolving first runs the inherited lookup. Only when that adds nothing and
 * the context is a directory does it fall back to a file in that directory whose name, cut at the
 * first dot, equals the path segment. Completion items are built with JSCompletionUtil's module
 * lookup helper.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.javascript.JSModuleReference;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JSAmdModuleReference extends JSModuleReference {
  private final String myNewFileTemplateName;
  /**
   * Returned unchanged by isSoft.
   */
  private final boolean myIsSoft;

  /**
   * @param implicitExtensions implicit file extensions.
   */
  public JSAmdModuleReference(final String text,
                              final int offset,
                              final TextRange textRange,
                              final FileReferenceSet fileReferenceSet,
                              final String newFileTemplateName,
                              final boolean isSoft,
                              final String[] implicitExtensions) {
    super(text, offset, textRange, fileReferenceSet, implicitExtensions);
    myNewFileTemplateName = newFileTemplateName;
    myIsSoft = isSoft;
  }

  public JSAmdModuleReference(final String text,
                              final int offset,
                              final TextRange textRange,
                              final FileReferenceSet fileReferenceSet,
                              final String newFileTemplateName,
                              final boolean isSoft) {
    super(text, offset, textRange, fileReferenceSet);
    myNewFileTemplateName = newFileTemplateName;
    myIsSoft = isSoft;
  }

  public String getNewFileTemplateName() {
    return myNewFileTemplateName;
  }

  public boolean isSoft() {
    return myIsSoft;
  }

  @Override
  protected void innerResolveInContext(@NotNull final String s,
                                       @NotNull final PsiFileSystemItem psiFileSystemItem,
                                       final Collection<ResolveResult> resolveResults,
                                       final boolean incompleteCode) {
    // The size is recorded before the inherited call because the collection may already hold
    // results from earlier contexts; only growth shows that this context resolved.
    final int initialSize = resolveResults.size();
    super.innerResolveInContext(s, psiFileSystemItem, resolveResults, incompleteCode);

    // nothing resolved: try a file in the directory with the same name, without extension
    if (resolveResults.size() != initialSize || !(psiFileSystemItem instanceof PsiDirectory)) return;

    // Takes the first matching file in getChildren order and stops there. Files that are not
    // PsiFile, such as subdirectories, are skipped.
    for (final PsiElement child : psiFileSystemItem.getChildren()) {
      if (!(child instanceof PsiFile)) continue;
      String name = ((PsiFile)child).getName();
      int pos = name.indexOf('.');
      // Cutting at the first dot means segment "foo" matches both foo.js and foo.min.js. pos > 0
      // keeps a leading-dot name such as ".config" whole.
      name = pos > 0 ? name.substring(0, pos) : name;
      if (!s.equals(name)) continue;
      resolveResults.add(new PsiElementResolveResult(child));
      break;
    }
  }

  /**
   * Completion candidates become module lookup elements rather than plain file entries.
   */
  protected Object createLookupItem(final PsiElement candidate) {
    return JSCompletionUtil.createLookupElementForJSModule(candidate);
  }
}
