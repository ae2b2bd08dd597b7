package com.intellij.lang.javascript.psi;

/** A constructor call: new F(...). */
public interface JSNewExpression extends JSCallExpression {
}
