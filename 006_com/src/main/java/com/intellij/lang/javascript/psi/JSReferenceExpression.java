package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A name used as an expression, possibly qualified. */
public interface JSReferenceExpression extends JSExpression {
  /** The expression before the dot, or null for an unqualified name. */
  @Nullable
  JSExpression getQualifier();
}
