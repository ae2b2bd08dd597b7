package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.model.Pointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.psi.RenamablePsiSymbolDeclaration;

/**
 * Declaration of an RBS symbol in an RBS element; a rename rewrites it.
 */
public interface RbsPsiSymbolDeclaration<T extends RbsSymbol> extends RenamablePsiSymbolDeclaration {
  @NotNull Pointer<? extends RbsPsiSymbolDeclaration<T>> createPointer();

  @Override
  @NotNull T getSymbol();
}
