package com.intellij.lang.javascript.psi;

/** A parameter of a function. */
public interface JSParameter extends JSVariable, JSParameterListElement {
  /** The function whose parameter list holds the parameter. */
  @org.jetbrains.annotations.Nullable
  JSFunction getDeclaringFunction();
}
