package com.intellij.lang.javascript.psi;

/** An expression in parentheses: (a). */
public interface JSParenthesizedExpression extends JSExpression {
  JSExpression getInnerExpression();
}
