/*
 * PSI of an interface declaration, joining the interface data, container behaviour and an owner of
 * directly held members. getSymbol narrows the inherited default to RbsInterfaceSymbol and returns
 * null when getSymbolDeclaration does.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nullable;

public interface RbsInterfaceDeclarationElement extends RbsInterfaceDeclaration, RbsContainerDeclarationElement, RbsDeclarationRestrictedMembersOwner {
  @Nullable RbsPsiSymbolDeclaration<RbsInterfaceSymbol> getSymbolDeclaration();

  default @Nullable RbsInterfaceSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
