/*
 * Cast node: its operand is never null, while its primitive-type and type targets may each be
 * null.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DroolsCastExpr extends DroolsExpression {
  @NotNull DroolsExpression getExpression();

  @Nullable DroolsPrimitiveType getPrimitiveType();

  @Nullable DroolsType getType();
}
