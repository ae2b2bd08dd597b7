package com.intellij.lang.javascript.psi;

/** An expression of operands joined by commas, such as {@code a = 1, b = 2}: its value is the last operand's. */
public interface JSCommaExpression extends JSExpression {
}
