package com.intellij.lang.javascript.psi;

/** A property of an object destructuring pattern: `{a, b: c, ...r}`. */
public interface JSDestructuringProperty extends JSElement {
  String getName();

  /** True for the rest element, ...r. */
  boolean isRest();
}
