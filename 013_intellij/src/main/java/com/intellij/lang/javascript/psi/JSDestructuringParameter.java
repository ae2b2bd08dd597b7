package com.intellij.lang.javascript.psi;

/** A parameter written as a destructuring pattern ({@code function f({a, b}) {}}). */
public interface JSDestructuringParameter extends JSDestructuringElement, JSParameter {
  /** The element the parameter declares: its pattern, or null. */
  @org.jetbrains.annotations.Nullable
  JSElement getDeclarationElement();

  /** The type of the pattern, as for other destructuring elements. */
  @Override
  default @org.jetbrains.annotations.Nullable JSType getJSType() {
    return getType();
  }
}
