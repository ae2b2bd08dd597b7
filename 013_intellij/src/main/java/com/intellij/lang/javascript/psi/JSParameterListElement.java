package com.intellij.lang.javascript.psi;

/** An element of a parameter list of a function. */
public interface JSParameterListElement extends JSParameterItem, JSNamedElement {
  JSParameterListElement[] EMPTY_ARRAY = new JSParameterListElement[0];

  /** The function whose parameter list holds the element. */
  @org.jetbrains.annotations.Nullable
  JSFunction getDeclaringFunction();

  /** The element of the declared type, null if none is written. */
  @org.jetbrains.annotations.Nullable
  com.intellij.psi.PsiElement getTypeElement();
}
