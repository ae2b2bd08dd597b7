package com.intellij.lang.javascript.psi;

/** A function used as an expression, an arrow function included. */
public interface JSFunctionExpression extends JSFunction, JSExpression {
}
