package com.intellij.lang.javascript.psi;

/**
 * The rest element `...r` of an array destructuring pattern.
 */
public interface JSDestructuringArrayRestElement extends JSElement {
  /** The variable `r` of `...r`, or null when the rest is a nested pattern. */
  @org.jetbrains.annotations.Nullable
  JSVariable getVariable();

  /** The nested pattern of `...[a, b]`, or null. */
  @org.jetbrains.annotations.Nullable
  JSDestructuringElement getPattern();
}
