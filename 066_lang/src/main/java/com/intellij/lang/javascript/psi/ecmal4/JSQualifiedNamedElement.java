package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;

import org.jetbrains.annotations.Nullable;

public interface JSQualifiedNamedElement extends JSNamedElement, JSPsiElementBase {
  String getQualifiedName();

  /**
   * Nullable, so callers must handle an element with no namespace.
   */
  @Nullable
  JSQualifiedName getNamespace();

  boolean isNamespaceExplicitlyDeclared();
}
