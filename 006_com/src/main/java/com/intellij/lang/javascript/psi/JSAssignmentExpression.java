package com.intellij.lang.javascript.psi;

/** An assignment: a = b, a += b, ... */
public interface JSAssignmentExpression extends JSBinaryExpression {
  /** The left side where it defines a name, or null. */
  JSDefinitionExpression getDefinitionExpression();
}
