/*
 * Puppet consumes statement, an expression node holding a list of name wrappers and an optional
 * braced argument-list block.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiPuppetConsumesStatement extends PsiPuppetExpression {
  @NotNull List<PsiPuppetAnyNameWrapper> getAnyNameWrapperList();

  @Nullable PsiPuppetBracedAnyArgumentsListBlock getBracedAnyArgumentsListBlock();
}
