package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * The identity of a resolved type, used as a key when types are compared or cached.
 */
public interface JSResolvedTypeId {
  /** The type this id was made for. */
  @NotNull
  JSType getOwnerType();
}
