/*
 * Routes each kind of RBS model symbol through a chain of default visit methods, where each method
 * hands its argument to a broader one and the chain ends at visitSymbol, which does nothing.
 * Classes, interfaces, modules and singletons pass through visitContainerSymbol. Class and
 * instance variables pass through visitContainerVariableSymbol. The three type-variable kinds pass
 * through visitTypeVariableSymbol. Every other kind goes straight to visitSymbol. An implementor
 * can therefore override only the level it needs and still receive every symbol below that level.
 */
package com.intellij.lang.ruby.rbs.model;

import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsParameterSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.model.Symbol;

import org.jetbrains.annotations.NotNull;

public interface RbsSymbolVisitor {
  default void visitAttributeSymbol(final @NotNull RbsAttributeSymbol symbol) {
    visitSymbol(symbol);
  }

  /**
   * An override that does not call RbsSymbolVisitor.super.visitClassSymbol cuts class symbols off
   * from visitContainerSymbol and visitSymbol. The same holds for any other override in this
   * chain.
   */
  default void visitClassSymbol(final @NotNull RbsClassSymbol symbol) {
    visitContainerSymbol(symbol);
  }

  default void visitClassVariableSymbol(final @NotNull RbsClassVariableSymbol symbol) {
    visitContainerVariableSymbol(symbol);
  }

  default void visitConstantSymbol(final @NotNull RbsConstantSymbol symbol) {
    visitSymbol(symbol);
  }

  /**
   * This is the common hook for class, interface, module and singleton symbols. For example, a
   * visitor that overrides only this method receives an RbsModuleSymbol through visitModuleSymbol,
   * which forwards it here.
   */
  default void visitContainerSymbol(final @NotNull RbsContainerSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitContainerTypeVariableSymbol(final @NotNull RbsContainerTypeVariableSymbol symbol) {
    visitTypeVariableSymbol(symbol);
  }

  /**
   * Class variables and instance variables both arrive here before reaching visitSymbol. Global
   * variables skip this level and go directly to visitSymbol.
   */
  default void visitContainerVariableSymbol(final @NotNull RbsContainerVariableSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitGlobalVariableSymbol(final @NotNull RbsGlobalVariableSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitInstanceVariableSymbol(final @NotNull RbsInstanceVariableSymbol symbol) {
    visitContainerVariableSymbol(symbol);
  }

  default void visitInterfaceSymbol(final @NotNull RbsInterfaceSymbol symbol) {
    visitContainerSymbol(symbol);
  }

  default void visitMethodSymbol(final @NotNull RbsMethodSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitMethodAliasSymbol(final @NotNull RbsMethodAliasSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitModuleSymbol(final @NotNull RbsModuleSymbol symbol) {
    visitContainerSymbol(symbol);
  }

  default void visitMethodTypeVariableSymbol(final @NotNull RbsMethodTypeVariableSymbol symbol) {
    visitTypeVariableSymbol(symbol);
  }

  default void visitModuleMethodSymbol(final @NotNull RbsModuleMethodSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitParameterSymbol(final @NotNull RbsParameterSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitSingletonSymbol(final @NotNull RbsSingletonSymbol symbol) {
    visitContainerSymbol(symbol);
  }

  /**
   * This is the end of every chain and it does nothing, so a visitor that overrides no method
   * ignores every symbol it is given.
   */
  default void visitSymbol(final @NotNull Symbol symbol) { }

  default void visitTypeAliasSymbol(final @NotNull RbsTypeAliasSymbol symbol) {
    visitSymbol(symbol);
  }

  default void visitTypeAliasTypeVariableSymbol(final @NotNull RbsTypeAliasTypeVariableSymbol symbol) {
    visitTypeVariableSymbol(symbol);
  }

  /**
   * Container, method and type-alias type variables all forward here. Overriding this method alone
   * handles all three kinds.
   */
  default void visitTypeVariableSymbol(final @NotNull RbsTypeVariableSymbol symbol) {
    visitSymbol(symbol);
  }
}
