/*
 * Puppet unary expression, whose operand expression may be null.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiPuppetExpressionUnary extends PsiPuppetExpression {
  @Nullable PsiPuppetExpression getExpression();
}
