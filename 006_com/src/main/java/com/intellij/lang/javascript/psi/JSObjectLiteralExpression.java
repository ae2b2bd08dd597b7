package com.intellij.lang.javascript.psi;

/** An object literal, {...}. */
public interface JSObjectLiteralExpression extends JSExpression {
}
