package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;

import org.jetbrains.annotations.Nullable;

/**
 * findReferencedElement may return null, so callers must check it.
 */
public interface ES6ImportedBinding extends JSNamedElement, ES6ImportedExportedDefaultBinding {
  @Nullable
  JSElement findReferencedElement();

  /** The element the binding stands for, as a collection: empty when it stands for none. */
  @Override
  default @org.jetbrains.annotations.NotNull java.util.Collection<com.intellij.psi.PsiElement> findReferencedElements() {
    JSElement element = findReferencedElement();
    return element == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(element);
  }

  /** Whether the binding is {@code * as name}: the whole module rather than its default export (a '*' among the declaration's children, before the binding). */
  default boolean isNamespaceImport() {
    com.intellij.psi.PsiElement declaration = getParent();
    com.intellij.lang.ASTNode node = declaration == null ? null : declaration.getNode();
    com.intellij.lang.ASTNode star = node == null ? null : node.findChildByType(com.intellij.lang.javascript.JSTokenTypes.MULT);
    return star != null && star.getStartOffset() < getNode().getStartOffset();
  }
}
