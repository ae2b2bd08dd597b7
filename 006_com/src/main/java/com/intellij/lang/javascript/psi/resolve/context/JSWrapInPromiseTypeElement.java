/*
 * Apply-context element that carries the PSI element given at construction and returns it
 * unchanged from getContext.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.psi.PsiElement;

public class JSWrapInPromiseTypeElement implements JSApplyContextElement {
  private final PsiElement myContext;

  public JSWrapInPromiseTypeElement(PsiElement context) {
    myContext = context;
  }

  public PsiElement getContext() {
    return myContext;
  }
}
