// Stand-in for the host: renames a local symbol in place; no template runs here.
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VariableInplaceRenamer extends InplaceRefactoring {
  /** The element is a named one; the host's name identifier owners are named elements. */
  public VariableInplaceRenamer(@NotNull PsiElement elementToRename, @NotNull Editor editor) {
    super(editor, elementToRename instanceof PsiNamedElement ? (PsiNamedElement)elementToRename : null);
  }

  protected Collection<PsiReference> collectRefs(SearchScope referencesSearchScope) {
    return new ArrayList<>();
  }

  protected void collectAdditionalElementsToRename(@NotNull List<Pair<PsiElement, TextRange>> stringUsages) {
  }

  /** No template here: nothing is started. */
  public boolean performInplaceRename() {
    return false;
  }

  protected boolean buildTemplateAndStart(Collection<PsiReference> refs,
                                          Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          PsiElement scope,
                                          PsiFile containingFile) {
    return false;
  }

  protected @NotNull TextRange getRangeToRename(@NotNull PsiElement element) {
    return new TextRange(0, element.getTextLength());
  }
}
