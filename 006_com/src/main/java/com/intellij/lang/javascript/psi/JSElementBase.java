package com.intellij.lang.javascript.psi;

/** The base of JavaScript elements that declare a name in a namespace. */
public interface JSElementBase extends JSPsiElementBase, JSElement {
  boolean isExported();

  boolean isExportedWithDefault();

  boolean isNamespaceExplicitlyDeclared();
}
