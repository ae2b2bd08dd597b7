package com.intellij.lang.javascript.psi;

/**
 * An XML literal used as an expression (E4X or JSX markup).
 */
public interface JSXmlLiteralExpression extends JSExpression {
}
