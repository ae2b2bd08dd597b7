package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiNamedElement;

/** An element that declares a name. */
public interface JSNamedElement extends PsiNamedElement, JSElement {
  /** The node of the element's name identifier, or null. */
  default @org.jetbrains.annotations.Nullable com.intellij.lang.ASTNode findNameIdentifier() {
    com.intellij.psi.PsiElement identifier =
      this instanceof com.intellij.psi.PsiNameIdentifierOwner ? ((com.intellij.psi.PsiNameIdentifierOwner)this).getNameIdentifier() : null;
    return identifier != null ? identifier.getNode() : null;
  }
}
