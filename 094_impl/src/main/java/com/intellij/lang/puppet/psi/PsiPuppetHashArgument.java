/*
 * Puppet hash argument node, whose expression may be absent and returns null then.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface PsiPuppetHashArgument extends PsiElement {
  @Nullable PsiPuppetExpression getExpression();
}
