package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A parameter's type together with its optional, rest and explicitly-declared flags.
 */
public interface JSParameterTypeDecorator {
  @Nullable
  JSType getSimpleType();

  boolean isOptional();

  boolean isRest();

  boolean isExplicitlyDeclared();
}
