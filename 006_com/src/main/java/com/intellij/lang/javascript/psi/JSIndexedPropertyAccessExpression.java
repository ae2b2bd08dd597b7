package com.intellij.lang.javascript.psi;

/** An access by index or computed name: {@code a[b]}. */
public interface JSIndexedPropertyAccessExpression extends JSExpression {
}
