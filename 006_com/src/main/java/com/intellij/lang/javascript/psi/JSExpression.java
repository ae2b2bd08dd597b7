package com.intellij.lang.javascript.psi;

/** An expression of the syntax tree. */
public interface JSExpression extends JSElement {
  JSExpression[] EMPTY_ARRAY = new JSExpression[0];
}
