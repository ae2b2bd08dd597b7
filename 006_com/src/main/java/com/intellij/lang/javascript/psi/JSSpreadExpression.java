package com.intellij.lang.javascript.psi;

/** A spread: ...a. */
public interface JSSpreadExpression extends JSExpression {
  JSExpression getExpression();
}
