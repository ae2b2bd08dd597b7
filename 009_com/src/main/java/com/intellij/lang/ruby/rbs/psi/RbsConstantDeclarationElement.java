/*
 * PSI of a constant declaration that owns a constant symbol declaration. getSymbol narrows the
 * inherited default to RbsConstantSymbol and returns null when getSymbolDeclaration does.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nullable;

public interface RbsConstantDeclarationElement extends RbsConstantDeclaration, RbsQualifiedNameDeclarationElement {
  @Nullable RbsPsiSymbolDeclaration<RbsConstantSymbol> getSymbolDeclaration();

  default @Nullable RbsConstantSymbol getSymbol() {
    return ObjectUtils.doIfNotNull(getSymbolDeclaration(), RbsPsiSymbolDeclaration::getSymbol);
  }
}
