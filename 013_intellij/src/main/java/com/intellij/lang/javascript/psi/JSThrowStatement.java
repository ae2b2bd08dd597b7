/*
 * Exposes what a throw statement throws.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A throw statement. */
public interface JSThrowStatement extends JSStatement {
  /**
   * May be null, so callers must check it.
   */
  @Nullable
  JSExpression getExpression();
}
