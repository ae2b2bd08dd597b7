package com.intellij.lang.javascript.psi;

/** The empty expression, e.g. the missing one in (;;) or in [a, , b]. */
public interface JSEmptyExpression extends JSExpression {
}
