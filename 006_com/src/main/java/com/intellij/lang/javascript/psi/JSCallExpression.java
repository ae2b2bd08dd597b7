package com.intellij.lang.javascript.psi;

/** A call, f(...). */
public interface JSCallExpression extends JSExpression {
}
