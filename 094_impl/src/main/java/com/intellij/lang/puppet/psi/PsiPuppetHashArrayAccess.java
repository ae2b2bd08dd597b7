/*
 * Puppet hash or array access: one index applied to a variable wrapper, both always present.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetHashArrayAccess extends PsiElement {
  @NotNull PsiPuppetHashArrayIndex getHashArrayIndex();

  @NotNull PsiPuppetVarWrapper getVarWrapper();
}
