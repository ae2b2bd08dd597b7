/*
 * PSI of a module declaration with a nullable class-name element, container behaviour and an owner
 * of directly held members. getSymbol narrows the inherited default to RbsModuleSymbol and yields
 * null when getSymbolDeclaration returns null.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nullable;

public interface RbsModuleDeclarationElement extends RbsModuleDeclaration, RbsContainerDeclarationElement, RbsDeclarationRestrictedMembersOwner {
  @Nullable RbsClassNameElement getClassName();

  @Nullable RbsPsiSymbolDeclaration<RbsModuleSymbol> getSymbolDeclaration();

  default @Nullable RbsModuleSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
