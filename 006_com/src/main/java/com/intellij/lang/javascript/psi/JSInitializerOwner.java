package com.intellij.lang.javascript.psi;

/**
 * An element that may have an initializer: a variable, a parameter, a destructuring element.
 */
public interface JSInitializerOwner extends JSElement {
  /** The initializer, or null. */
  JSExpression getInitializer();

  default boolean hasInitializer() {
    return getInitializer() != null;
  }
}
