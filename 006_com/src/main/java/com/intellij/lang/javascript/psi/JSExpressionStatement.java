package com.intellij.lang.javascript.psi;

/** An expression used as a statement. */
public interface JSExpressionStatement extends JSStatement {
  JSExpression getExpression();
}
