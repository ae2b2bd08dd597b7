/*
 * Puppet conditional branch node: its expression is always present, while the braced statements
 * block may be missing, so callers must handle null.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiPuppetConditionalBranch extends PsiElement {
  @Nullable PsiPuppetBracedStatementsBlock getBracedStatementsBlock();

  @NotNull PsiPuppetExpression getExpression();
}
