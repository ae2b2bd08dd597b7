package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A throw used as an expression. */
public interface JSThrowExpression extends JSExpression {
  @Nullable
  JSExpression getExpression();
}
