package com.intellij.lang.javascript.psi.types.typescript;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * An element standing for a TypeScript symbol's declaration; the explicit element is the
 * declaration written in the source.
 */
public interface TSSymbolDeclaration extends PsiElement {
  @NotNull
  PsiElement getExplicitElement();
}
