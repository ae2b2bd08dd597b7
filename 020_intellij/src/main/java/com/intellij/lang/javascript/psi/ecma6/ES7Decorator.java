package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/** A decorator: '@expr' written before a declaration. */
public interface ES7Decorator extends JSElement {
  /** The name token of the decorator, {@code foo} in {@code @foo}, or null. */
  @org.jetbrains.annotations.Nullable
  com.intellij.psi.PsiElement getNameIdentifier();
}
