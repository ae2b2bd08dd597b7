/*
 * Parenthesized block that lists expressions: a PsiPuppetBlock with a non-null expression list.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetParenthesizedExpressionsListBlock extends PsiPuppetBlock {
  @NotNull List<PsiPuppetExpression> getExpressionList();
}
