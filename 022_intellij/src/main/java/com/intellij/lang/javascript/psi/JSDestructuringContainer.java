package com.intellij.lang.javascript.psi;

/** An element holding a destructuring pattern: a variable or parameter declared as {a, b} or [a, b]. */
public interface JSDestructuringContainer extends JSElement {
  JSDestructuringContainer[] EMPTY_ARRAY = new JSDestructuringContainer[0];
}
