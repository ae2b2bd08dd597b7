package com.intellij.lang.javascript.psi;

/** The left side of an assignment that defines a name. */
public interface JSDefinitionExpression extends JSExpression {
}
