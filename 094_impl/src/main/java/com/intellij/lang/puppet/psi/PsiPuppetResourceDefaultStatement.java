/*
 * Resource default statement that pairs a required expression with a required braced arguments
 * block; both getters are declared non-null.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetResourceDefaultStatement extends PsiElement {
  @NotNull PsiPuppetBracedAnyArgumentsListBlock getBracedAnyArgumentsListBlock();

  @NotNull PsiPuppetExpression getExpression();
}
