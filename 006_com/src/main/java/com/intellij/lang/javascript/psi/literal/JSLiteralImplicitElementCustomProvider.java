package com.intellij.lang.javascript.psi.literal;

/**
 * A framework's own way of making implicit elements from string literals, for literals that are
 * not call arguments.
 */
public interface JSLiteralImplicitElementCustomProvider {
}
