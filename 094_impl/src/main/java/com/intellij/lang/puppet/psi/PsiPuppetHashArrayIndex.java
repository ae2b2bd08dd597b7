/*
 * Puppet hash or array index, holding exactly one non-null expression.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetHashArrayIndex extends PsiElement {
  @NotNull PsiPuppetExpression getExpression();
}
