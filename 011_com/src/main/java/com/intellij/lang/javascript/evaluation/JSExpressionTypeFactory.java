package com.intellij.lang.javascript.evaluation;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;

/** Makes the type that stands for an argument expression of a call. */
@FunctionalInterface
public interface JSExpressionTypeFactory {
  @NotNull JSType createType(@NotNull JSExpression argument);
}
