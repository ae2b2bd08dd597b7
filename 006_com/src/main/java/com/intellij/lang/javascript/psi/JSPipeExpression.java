package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A pipeline: value |> method. */
public interface JSPipeExpression extends JSExpression {
  /** The expression the value is piped into, or null while it is missing. */
  @Nullable
  JSExpression getMethodExpression();
}
