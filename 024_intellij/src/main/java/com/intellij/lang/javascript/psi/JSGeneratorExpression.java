package com.intellij.lang.javascript.psi;

/** A generator (comprehension) expression. */
public interface JSGeneratorExpression extends JSExpression {
}
