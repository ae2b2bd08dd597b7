/*
 * Puppet function definition node: a list of blocks, plus an optional name container and an
 * optional return type, either of which callers must null-check.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiPuppetFunctionDefinition extends PsiElement {
  @NotNull List<PsiPuppetBlock> getBlockList();

  @Nullable PsiPuppetFqnContainer getFqnContainer();

  @Nullable PsiPuppetFunctionReturnType getFunctionReturnType();
}
