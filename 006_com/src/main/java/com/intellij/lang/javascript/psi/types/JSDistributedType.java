package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type that distributes over a union in its checked or parameter type.
 */
public interface JSDistributedType extends JSType {
  /** The type with the distribution applied; this type when nothing is distributed. */
  @NotNull
  JSType distributeType();
}
