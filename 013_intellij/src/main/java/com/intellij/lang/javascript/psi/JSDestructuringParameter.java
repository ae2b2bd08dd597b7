package com.intellij.lang.javascript.psi;

/** A parameter written as a destructuring pattern ({@code function f({a, b}) {}}). */
public interface JSDestructuringParameter extends JSDestructuringElement, JSParameterListElement {
  /** The element the parameter declares: its pattern, or null. */
  @org.jetbrains.annotations.Nullable
  JSElement getDeclarationElement();
}
