package com.intellij.lang.javascript.psi;

/** A conditional expression: c ? a : b. */
public interface JSConditionalExpression extends JSExpression {
  JSExpression getCondition();

  JSExpression getThen();

  JSExpression getElse();
}
