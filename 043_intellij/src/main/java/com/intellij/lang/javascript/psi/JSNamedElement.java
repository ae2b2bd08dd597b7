package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiNamedElement;

/** An element that declares a name. */
public interface JSNamedElement extends PsiNamedElement, JSElement, com.intellij.psi.PsiNameIdentifierOwner {
  /** The element's name identifier; an element without one in its own text (an implied variable, a pattern) has none. */
  @Override
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    return null;
  }

  /** The node of the element's name identifier, or null. */
  default @org.jetbrains.annotations.Nullable com.intellij.lang.ASTNode findNameIdentifier() {
    com.intellij.psi.PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getNode() : null;
  }
}
