/*
 * PSI of a method member: a statement typed as an interface statement element that hosts a symbol
 * declaration and declares method type variables. Its symbol is read through getSymbolDeclaration,
 * and its method types come as a list next to a nullable extra element.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsMethodMember extends RbsMethodDeclaration, RbsInterfaceStatementElement, PsiSymbolDeclarationHost, RbsMethodDeclarationElement {
  @Nullable PsiElement getNameIdentifier();

  @Nullable RbsPsiSymbolDeclaration<? extends RbsSymbol> getSymbolDeclaration();

  /**
   * Typed as plain RbsSymbol because the declaration's symbol type is a wildcard; null when there
   * is no declaration.
   */
  default @Nullable RbsSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }

  /**
   * Declarations of the type variables this member introduces, as a non-null list.
   */
  @NotNull List<RbsPsiSymbolDeclaration<RbsMethodTypeVariableSymbol>> getTypeVariableSymbolDeclarations();

  @Nullable RbsMethodName getMethodName();

  @NotNull List<RbsMethodType> getMethodTypeList();

  @Nullable RbsMethodTypeMore getMethodTypeMore();
}
