package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/** An implicit element that stands in for a declared one. */
public interface TypeScriptProxyImplicitElement extends JSImplicitElement {
  /** The declared element this proxy stands for, or null. */
  @Nullable
  PsiElement getExplicitElement();
}
