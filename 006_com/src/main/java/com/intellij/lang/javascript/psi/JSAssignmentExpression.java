package com.intellij.lang.javascript.psi;

/** An assignment: a = b, a += b, ... */
public interface JSAssignmentExpression extends JSBinaryExpression {
}
