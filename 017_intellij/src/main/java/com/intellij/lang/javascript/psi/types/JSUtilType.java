package com.intellij.lang.javascript.psi.types;

/**
 * Marks the utility types (any, literal, ...) that are not tied to a declaration.
 */
public interface JSUtilType {
}
