/*
 * Declares the PSI contract for an RBS method alias declaration, which both declares an alias
 * symbol and references the method being aliased. It exposes separate identifiers for the alias
 * name and the target method name.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsMethodSymbolReference;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolReferenceHost;

public interface RbsAliasDeclarationElement extends PsiSymbolDeclarationHost,
                                                    PsiSymbolReferenceHost,
                                                    RbsAliasDeclaration,
                                                    RbsInterfaceStatementElement {

  @Nullable
  PsiElement getAliasMethodNameIdentifier();

  /**
   * Derives the alias symbol from the symbol declaration and returns null, instead of failing,
   * when there is no declaration.
   */
  @Nullable
  default RbsMethodAliasSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }

  @Nullable
  RbsPsiSymbolDeclaration<RbsMethodAliasSymbol> getSymbolDeclaration();

  @Nullable
  RbsMethodSymbolReference getSymbolReference();

  @Nullable
  PsiElement getTargetMethodNameIdentifier();
}
