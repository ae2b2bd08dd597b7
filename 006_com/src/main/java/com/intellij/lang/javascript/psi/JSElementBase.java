package com.intellij.lang.javascript.psi;

/** The base of JavaScript elements that declare a name in a namespace. */
public interface JSElementBase extends JSPsiElementBase, JSElement {
  /** Whether a declaration makes a class, an interface or neither. */
  enum ClassOrInterface {
    NONE, CLASS, INTERFACE
  }

  boolean isExported();

  boolean isExportedWithDefault();

  boolean isNamespaceExplicitlyDeclared();

  /** Whether the element belongs to instances or to the class itself, or null. */
  @org.jetbrains.annotations.Nullable
  com.intellij.lang.javascript.psi.types.JSContext getJSContext();
}
