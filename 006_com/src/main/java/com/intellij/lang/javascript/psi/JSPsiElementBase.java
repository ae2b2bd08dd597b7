package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.Nullable;

/** The base of named JavaScript elements, declared in the source or implied by it. */
public interface JSPsiElementBase extends PsiNamedElement {
  /** The namespace the element is declared in, null when it has none. */
  @Nullable
  JSQualifiedName getNamespace();

  /** The name qualified by the element's namespace. */
  @Nullable
  String getQualifiedName();

  boolean isDeprecated();
}
