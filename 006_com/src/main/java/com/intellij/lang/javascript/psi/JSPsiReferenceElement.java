package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** An element that refers to another by name. */
public interface JSPsiReferenceElement extends JSElement {
  /** The name referred to, or null when the element has none. */
  @Nullable
  String getReferenceName();

  /** The name token, or null. */
  @Nullable
  com.intellij.psi.PsiElement getReferenceNameElement();

  /** Every element the name may refer to. */
  com.intellij.psi.ResolveResult @org.jetbrains.annotations.NotNull [] multiResolve(boolean incompleteCode);
}
