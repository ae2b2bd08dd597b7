package com.intellij.lang.javascript.psi;

/** A spread: ...a. */
public interface JSSpreadExpression extends JSExpression {
  JSExpression getExpression();

  /** The type of the expression spread, or null. */
  @org.jetbrains.annotations.Nullable
  JSType getInnerExpressionType();
}
