package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * Literal type which can be strict or non-strict.
 */
public interface JSLiteralType extends JSType {
  /**
   * Strict and non-strict variants are derived from each other through copyWithStrictness.
   */
  boolean isStrict();

  /**
   * @return a copy of the type with the selected strictness.
   */
  @NotNull
  JSLiteralType copyWithStrictness(boolean strict);

  @NotNull
  JSType asPrimitiveType();
}
