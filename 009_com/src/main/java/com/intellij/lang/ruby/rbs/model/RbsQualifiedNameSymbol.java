package com.intellij.lang.ruby.rbs.model;

import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;

/**
 * RBS symbol identified by a qualified name: a class, a module, an interface, a constant or a type alias.
 */
public interface RbsQualifiedNameSymbol extends RbsSymbol, PresentableSymbol {
  @Override
  @NotNull Pointer<? extends RbsQualifiedNameSymbol> createPointer();

  @NotNull Fqn getFqn();

  /**
   * @return the last component of the name, e.g. {@code B} for {@code A::B}
   */
  default @NlsSafe @NotNull String getName() {
    return getFqn().split().getName();
  }
}
