package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type that can be widened to a more general one, e.g. a literal to its primitive type.
 */
public interface JSTypeWithWidening {
  @NotNull
  JSType widen(boolean resolve);

  @NotNull
  JSType copyWithAllowWidening(boolean allowWidening);

  /** Whether this type may be widened. */
  boolean allowWidening();

  /** Whether this type is already the widened form. */
  default boolean isWidened() {
    return false;
  }
}
