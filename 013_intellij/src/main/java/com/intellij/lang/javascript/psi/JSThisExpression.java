package com.intellij.lang.javascript.psi;

/** The this keyword used as an expression. */
public interface JSThisExpression extends JSExpression {
}
