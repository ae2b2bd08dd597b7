package com.intellij.lang.javascript.psi;

/** An element that may declare its type in the source. */
public interface JSTypeDeclarationOwner extends JSElement {
  /** The declared type, or null. */
  JSType getJSType();

  /** The element the type is written as, or null where none is written. */
  @org.jetbrains.annotations.Nullable
  com.intellij.psi.PsiElement getTypeElement();
}
