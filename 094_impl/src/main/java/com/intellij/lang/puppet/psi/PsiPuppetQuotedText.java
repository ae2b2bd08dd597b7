/*
 * Quoted text node with two non-null lists: one for its interpolated blocks and one for its
 * variable wrappers, each kind kept in its own list.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetQuotedText extends PsiElement {
  @NotNull List<PsiPuppetInterpolatedBlock> getInterpolatedBlockList();

  @NotNull List<PsiPuppetVarWrapper> getVarWrapperList();
}
