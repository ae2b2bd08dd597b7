package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * An array destructuring pattern: `[a, b, ...r]`.
 */
public interface JSDestructuringArray extends JSDestructuringContainer {
  JSInitializerOwner[] getElements();

  @Nullable
  JSDestructuringArrayRestElement getRestElement();
}
