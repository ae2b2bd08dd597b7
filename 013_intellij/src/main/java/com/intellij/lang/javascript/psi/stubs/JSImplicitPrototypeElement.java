package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/** The implicit 'prototype' property of a class. */
public interface JSImplicitPrototypeElement extends JSImplicitElement {
  /** The class the prototype belongs to. */
  @Nullable
  PsiElement getOwnerClass();

  @Nullable
  JSType getJSType();
}
