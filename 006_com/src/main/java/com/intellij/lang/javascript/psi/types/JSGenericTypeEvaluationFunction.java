package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;

/** Applies the generic arguments one call fixes to a type of the called function. */
@FunctionalInterface
public interface JSGenericTypeEvaluationFunction {
  /** Leaves every type as it is: for calls whose generics fix nothing. */
  JSGenericTypeEvaluationFunction SELF = type -> type;

  @NotNull JSType evaluate(@NotNull JSType type);
}
