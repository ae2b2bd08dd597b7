/*
 * Parenthesized block that lists parameters, returned as a non-null list of PsiPuppetParameter.
 */
package com.intellij.lang.puppet.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetParenthesizedParametersListBlock extends PsiPuppetBlock {
  @NotNull List<PsiPuppetParameter> getParameterList();
}
