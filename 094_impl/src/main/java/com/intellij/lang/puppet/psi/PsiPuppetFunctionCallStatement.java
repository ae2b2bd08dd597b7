/*
 * Puppet function call statement, whose regular name wrapper is always present.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiPuppetFunctionCallStatement extends PsiElement {
  @NotNull PsiPuppetRegularNameWrapper getRegularNameWrapper();
}
