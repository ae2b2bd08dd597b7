/*
 * Puppet parenthesized expression, whose inner assignment may be null.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiPuppetExpressionParen extends PsiPuppetExpression {
  @Nullable PsiPuppetExpressionAssignment getExpressionAssignment();
}
