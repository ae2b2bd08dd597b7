package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generic parameter (the `T` of `<T extends C>`) used as a type.
 */
public interface JSGenericParameterType extends JSType {
  /** Identifies the parameter, as the key of its argument in a substitutor. */
  @NotNull
  JSTypeSubstitutor.JSTypeGenericId getGenericId();

  /** The type the parameter is constrained to (`C`), or null when it has none. */
  @Nullable
  JSType getConstraintType();
}
