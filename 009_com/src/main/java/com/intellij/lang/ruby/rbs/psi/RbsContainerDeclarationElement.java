package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of a class, module or interface declaration: a container of members with type parameters.
 */
public interface RbsContainerDeclarationElement extends RbsQualifiedNameDeclarationElement {
  @NotNull List<@Nullable RbsTypeParameter> getTypeParameters();

  /**
   * One entry per type parameter, null where a parameter has no name.
   */
  @NotNull List<@Nullable PsiElement> getModuleTypeParamIdentifiers();

  @NotNull List<RbsPsiSymbolDeclaration<RbsContainerTypeVariableSymbol>> getTypeVariableSymbolDeclarations();

  default @NotNull List<RbsContainerTypeVariableSymbol> getTypeVariableSymbols() {
    return ContainerUtil.map(getTypeVariableSymbolDeclarations(), RbsPsiSymbolDeclaration::getSymbol);
  }

  @Nullable RbsPsiSymbolDeclaration<? extends RbsContainerSymbol> getSymbolDeclaration();

  default @Nullable RbsContainerSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
