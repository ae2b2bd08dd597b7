package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The constructor function being converted to a class. */
public interface JSToClassConversionConstructorFunction {
  /** The constructor's own assignment of the property with this name ({@code this.name = ...}), if any. */
  @Nullable
  JSAssignmentExpression getInnerProperty(@NotNull String name);
}
