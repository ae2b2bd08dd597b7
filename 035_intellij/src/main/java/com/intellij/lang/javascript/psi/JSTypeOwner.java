package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** An element that has a type: a variable, a parameter, a property, a function. */
public interface JSTypeOwner {
  /** The element's type, or null where none is known. */
  @Nullable
  JSType getJSType();
}
