package com.intellij.lang.ruby.rbs.model;

import com.intellij.model.Pointer;
import com.intellij.model.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A symbol of the RBS model. Each kind dispatches to its own method of {@link RbsSymbolVisitor}.
 */
public interface RbsSymbol extends Symbol {
  void accept(@NotNull RbsSymbolVisitor visitor);

  @Override
  @NotNull Pointer<? extends RbsSymbol> createPointer();
}
