/*
 * Puppet relation expression, exposing its compared expressions as a non-null list.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetExpressionRelation extends PsiPuppetExpression {
  @NotNull List<PsiPuppetExpression> getExpressionList();
}
