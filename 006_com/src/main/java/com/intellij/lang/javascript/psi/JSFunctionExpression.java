package com.intellij.lang.javascript.psi;

/** A function used as an expression, an arrow function included. */
public interface JSFunctionExpression extends JSFunction, JSExpression {
  /** An arrow function whose body is an expression, not a block. */
  boolean isShorthandArrowFunction();

  /** A function expression called where it stands: {@code (function() {...})()}. */
  boolean isAnonymousFunctionCall();
}
