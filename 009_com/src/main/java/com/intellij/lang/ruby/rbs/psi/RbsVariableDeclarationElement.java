/*
 * Joins the variable declaration view with its PSI form: a name identifier that is never null and
 * an optional symbol declaration. getSymbol is derived from that declaration, so implementers
 * supply only getSymbolDeclaration.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.RbsContainerVariableSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsVariableDeclarationElement extends RbsVariableDeclaration, RbsClassStatementElement, PsiSymbolDeclarationHost {
  @NotNull PsiElement getNameIdentifier();

  @Nullable RbsPsiSymbolDeclaration<RbsContainerVariableSymbol> getSymbolDeclaration();

  /**
   * Returns null when there is no symbol declaration; otherwise it returns that declaration's
   * symbol.
   */
  default @Nullable RbsContainerVariableSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
