package com.intellij.lang.javascript.psi;

/** A yield expression of a generator. */
public interface JSYieldExpression extends JSExpression {
}
