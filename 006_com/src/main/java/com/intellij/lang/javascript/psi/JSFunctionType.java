package com.intellij.lang.javascript.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a function: its parameters and return type.
 */
public interface JSFunctionType extends JSType {
  @NotNull List<JSParameterTypeDecorator> getParameters();

  @Nullable JSType getReturnType();

  /** The declared type of this inside the function, if any. */
  @Nullable JSType getThisType();

  /** The same function type returning the given type. */
  @NotNull JSFunctionType copyWithReturnType(@Nullable JSType returnType);

  /** Whether the function declares type parameters of its own. */
  default boolean hasGenericArguments() {
    return false;
  }

  /** The function or method the type was built from, when it was built from one. */
  default @Nullable JSFunctionItem getSourceFunctionItem() {
    return getSource().getSourceElement() instanceof JSFunctionItem item ? item : null;
  }
}
