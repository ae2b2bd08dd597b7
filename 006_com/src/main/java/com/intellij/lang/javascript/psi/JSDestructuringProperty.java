package com.intellij.lang.javascript.psi;

/** A property of an object destructuring pattern: `{a, b: c, ...r}`. */
public interface JSDestructuringProperty extends JSElement {
  String getName();

  /** True for the rest element, ...r. */
  boolean isRest();

  /** What the property's value is bound to: a variable or a nested pattern. */
  @org.jetbrains.annotations.Nullable
  JSInitializerOwner getDestructuringElement();
}
