/*
 * Resource arguments list that keeps plain arguments and hash arguments in two separate non-null
 * lists, so a caller must read both to see every argument.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetResourceArgumentsList extends PsiElement {
  @NotNull List<PsiPuppetArgument> getArgumentList();

  @NotNull List<PsiPuppetHashArgument> getHashArgumentList();
}
