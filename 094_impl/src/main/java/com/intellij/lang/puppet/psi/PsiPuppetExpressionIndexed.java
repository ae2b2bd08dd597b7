/*
 * Puppet indexed expression, exposing its sub-expressions as a non-null list.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetExpressionIndexed extends PsiPuppetExpression {
  @NotNull List<PsiPuppetExpression> getExpressionList();
}
