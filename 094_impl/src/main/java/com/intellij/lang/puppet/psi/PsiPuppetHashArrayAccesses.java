/*
 * Puppet chained hash or array accesses: a variable wrapper followed by a list of indices.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetHashArrayAccesses extends PsiPuppetExpression {
  @NotNull List<PsiPuppetHashArrayIndex> getHashArrayIndexList();

  @NotNull PsiPuppetVarWrapper getVarWrapper();
}
