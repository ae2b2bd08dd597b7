/*
 * Models a type variable. Besides its name it exposes an optional upper bound, a variance and an
 * unchecked flag, and its default accept routes visitors to visitTypeVariableSymbol.
 */
package com.intellij.lang.ruby.rbs.model;

import com.intellij.lang.ruby.rbs.psi.RbsVariance;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;

/**
 * A type variable of a container, a method type or a type alias.
 */
public interface RbsTypeVariableSymbol extends RbsSymbol, PresentableSymbol {
  @Override
  default void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitTypeVariableSymbol(this);
  }

  @Override
  @NotNull Pointer<? extends RbsTypeVariableSymbol> createPointer();

  @NlsSafe
  @NotNull String getName();

  /**
   * Null when the variable declares no bound.
   */
  @Nullable RbsTypeSignature getUpperBound();

  @NotNull RbsVariance getVariance();

  boolean isUnchecked();
}
