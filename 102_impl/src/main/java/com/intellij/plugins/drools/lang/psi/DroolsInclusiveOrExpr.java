/*
 * Expression node whose operands come back as one non-null list.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface DroolsInclusiveOrExpr extends DroolsExpression {
  @NotNull List<DroolsExpression> getExpressionList();
}
