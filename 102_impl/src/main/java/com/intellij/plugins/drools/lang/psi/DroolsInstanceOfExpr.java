/*
 * Expression node with a required operand expression and a required type.
 */
package com.intellij.plugins.drools.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface DroolsInstanceOfExpr extends DroolsExpression {
  @NotNull DroolsExpression getExpression();

  @NotNull DroolsType getType();
}
