package com.intellij.lang.javascript.psi;

/**
 * An element that may have an initializer: a variable, a parameter, a destructuring element.
 */
public interface JSInitializerOwner extends JSElement {
  com.intellij.util.ArrayFactory<JSInitializerOwner> ARRAY_FACTORY = JSInitializerOwner[]::new;

  /** The initializer, or null. */
  JSExpression getInitializer();

  /** The initializer, read from the stub where the element has one (here: the initializer). */
  default JSExpression getInitializerOrStub() {
    return getInitializer();
  }

  default boolean hasInitializer() {
    return getInitializer() != null;
  }

  /** Whether the element has an initializer of its own (not only one around it, as a destructured name has). */
  default boolean hasOwnInitializer() {
    return hasInitializer();
  }
}
