package com.intellij.lang.javascript.psi;

/** A literal: a string, number, boolean, null, regular expression or template. */
public interface JSLiteralExpression extends JSExpression {
}
