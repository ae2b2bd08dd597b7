/*
 * Expression node whose sub-expressions come back as a non-null list.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface DroolsConditionalExpr extends DroolsExpression {
  @NotNull List<DroolsExpression> getExpressionList();
}
