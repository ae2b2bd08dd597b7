package com.intellij.lang.javascript.psi;

/** An expression of the syntax tree. */
public interface JSExpression extends JSElement {
}
