package com.intellij.lang.javascript.psi;

/** An element that carries type information. */
public interface JSTypeInfoOwner extends JSElement {
  /** The element's type as declared or inferred, or null when unknown. */
  @org.jetbrains.annotations.Nullable
  JSType getJSType();
}
