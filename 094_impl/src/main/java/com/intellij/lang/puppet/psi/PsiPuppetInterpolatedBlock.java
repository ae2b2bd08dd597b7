/*
 * Interpolated block node whose single expression accessor is declared non-null.
 */
package com.intellij.lang.puppet.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiPuppetInterpolatedBlock extends PsiPuppetBlock {
  @NotNull PsiPuppetExpression getExpression();
}
