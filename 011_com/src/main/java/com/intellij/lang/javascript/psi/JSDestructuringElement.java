package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A destructuring pattern in a declaration or assignment ({@code const {a, b} = value}): its target is the pattern.
 */
public interface JSDestructuringElement extends JSInitializerOwner, JSTypeOwner {
  /** The object or array pattern, or null when missing. */
  @Nullable
  JSDestructuringContainer getTarget();

  /** The declared type of the pattern, or null. */
  @Nullable
  com.intellij.psi.PsiElement getTypeElement();

  /** The type of the pattern: the declared one, else what the pattern and its initializer give; null when none is known. */
  @Nullable
  JSType getType();

  @Override
  default @Nullable JSType getJSType() {
    return getType();
  }
}
