/*
 * PSI of a type alias declaration that owns both the alias symbol declaration and the declarations
 * of its type variables. Symbols are not stored here: the default methods derive them from the
 * declarations on each call, so they reflect whatever the declaration getters currently return.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsTypeDeclarationElement extends RbsTypeDeclaration, RbsQualifiedNameDeclarationElement {
  /**
   * One entry per type parameter, null where a parameter has no name.
   */
  @NotNull List<@Nullable PsiElement> getModuleTypeParamIdentifiers();

  @NotNull List<RbsPsiSymbolDeclaration<RbsTypeAliasTypeVariableSymbol>> getTypeVariableSymbolDeclarations();

  /**
   * Maps the declarations one to one in order, so entry i matches entry i of
   * getTypeVariableSymbolDeclarations; no declarations give an empty list.
   */
  default @NotNull List<RbsTypeAliasTypeVariableSymbol> getTypeVariableSymbols() {
    return ContainerUtil.map(getTypeVariableSymbolDeclarations(), RbsPsiSymbolDeclaration::getSymbol);
  }

  @Nullable RbsPsiSymbolDeclaration<RbsTypeAliasSymbol> getSymbolDeclaration();

  /**
   * Narrows the inherited default to RbsTypeAliasSymbol; null when getSymbolDeclaration returns
   * null.
   */
  default @Nullable RbsTypeAliasSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
