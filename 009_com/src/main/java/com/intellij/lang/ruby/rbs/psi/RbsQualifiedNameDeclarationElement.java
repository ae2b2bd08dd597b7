/*
 * Shared PSI base for declarations named by a qualified name: each is a class statement that hosts
 * a symbol declaration and can host symbol references. getSymbol returns the symbol held by
 * getSymbolDeclaration, or null when there is none; subinterfaces narrow both to their own symbol
 * type.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolReferenceHost;

import org.jetbrains.annotations.Nullable;

public interface RbsQualifiedNameDeclarationElement extends RbsQualifiedNameDeclaration, RbsClassStatementElement, PsiSymbolDeclarationHost, PsiSymbolReferenceHost {
  @Nullable PsiElement getNameIdentifier();

  @Nullable RbsPsiSymbolDeclaration<? extends RbsSymbol> getSymbolDeclaration();

  default @Nullable RbsSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
