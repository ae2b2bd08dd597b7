/*
 * Puppet regex expression, wrapping a single expression that is never null.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiPuppetExpressionRegex extends PsiPuppetExpression {
  @NotNull PsiPuppetExpression getExpression();
}
