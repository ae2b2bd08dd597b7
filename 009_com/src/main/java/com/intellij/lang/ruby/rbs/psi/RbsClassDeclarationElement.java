/*
 * PSI of a class declaration, combining the class data with container behaviour and an owner of
 * directly held members. getSymbol narrows the inherited defaults to RbsClassSymbol and returns
 * null when getSymbolDeclaration does.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nullable;

public interface RbsClassDeclarationElement extends RbsClassDeclaration, RbsContainerDeclarationElement, RbsDeclarationRestrictedMembersOwner {
  @Nullable RbsClassNameElement getClassName();

  @Nullable RbsPsiSymbolDeclaration<RbsClassSymbol> getSymbolDeclaration();

  default @Nullable RbsClassSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
