package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamedElement;

/** A decorator: '@expr' written before a declaration; named by its reference, and a provider of indexing data. */
public interface ES7Decorator extends JSElement, JSNamedElement, JSImplicitElementProvider {
  /** The name token of the decorator, {@code foo} in {@code @foo}, or null. */
  @org.jetbrains.annotations.Nullable
  com.intellij.psi.PsiElement getNameIdentifier();
}
