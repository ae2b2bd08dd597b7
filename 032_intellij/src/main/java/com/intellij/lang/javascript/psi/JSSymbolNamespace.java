package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSContext;

/** The namespace a symbol is declared in: its qualifying name and its static or instance side. */
public interface JSSymbolNamespace {
  /** The qualifying name, or null for the global namespace. */
  JSQualifiedName getQualifiedName();

  JSContext getJSContext();

  boolean isExplicitlyDeclared();

  boolean isLocal();

  /** Whether the symbol is declared here (not only assigned). */
  boolean isDeclaration();
}
