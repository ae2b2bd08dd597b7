package com.intellij.lang.javascript.psi;

/** An element that stands at the level of statements: a statement or a declaration. */
public interface JSSourceElement extends JSElement {
  JSSourceElement[] EMPTY_ARRAY = new JSSourceElement[0];
}
