package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/** An implicit element backed by another element, such as an alias for what it names. */
public interface TypeScriptProxyImplicitElementWithBackingItem extends JSImplicitElement {
  /** The element behind this one, or null. */
  @Nullable
  PsiElement getBackingElement();
}
