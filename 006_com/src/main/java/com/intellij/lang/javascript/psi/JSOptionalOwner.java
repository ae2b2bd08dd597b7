package com.intellij.lang.javascript.psi;

/**
 * An element that may be declared optional (a "?" after a property, parameter or method name).
 */
public interface JSOptionalOwner {
  boolean isOptional();
}
