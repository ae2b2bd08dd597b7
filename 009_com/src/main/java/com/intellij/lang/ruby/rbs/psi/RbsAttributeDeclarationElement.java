/*
 * PSI of an attribute declaration that hosts a symbol declaration and may carry a name identifier.
 * The symbol is not held separately: getSymbol reads it through getSymbolDeclaration on each call
 * and yields null when there is no declaration.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;

import org.jetbrains.annotations.Nullable;

public interface RbsAttributeDeclarationElement extends RbsAttributeDeclaration, RbsClassStatementElement, PsiSymbolDeclarationHost {
  @Nullable PsiElement getNameIdentifier();

  @Nullable RbsPsiSymbolDeclaration<RbsAttributeSymbol> getSymbolDeclaration();

  default @Nullable RbsAttributeSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
