package com.intellij.lang.javascript.psi;

import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

/**
 * A transformation applied to a type and, through transformTypeHierarchy, to every type it is made of.
 */
public interface JSRecursiveTypeTransformer extends Function<JSType, JSType> {
  /** Runs the transformation step of the given type; a transformer may wrap it, e.g. to guard against cycles. */
  default @NotNull JSType transformRecursive(@NotNull JSType type, @NotNull Supplier<JSType> transformStep) {
    return transformStep.get();
  }
}
