/*
 * Maps each RBS symbol kind to its matching search-and-rename target by double dispatch, storing
 * the result in one mutable field. Callers create a visitor, pass it to a symbol's accept, then
 * read getSearchRenameTarget; the field stays null unless a visit method ran. Instance variable
 * and method symbols that carry an original declaration are re-dispatched on that declaration, so
 * the target wraps the symbol they originate from rather than the symbol itself. Class variables
 * and instance variables without an RBS origin share one target type.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsParameterSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RbsSearchRenameTargetVisitor implements RbsSymbolVisitor {

  private final @NotNull Project myProject;
  /**
   * Each visit overwrites this field, so the last visit to run decides the result; a visitor is
   * meant for a single accept call.
   */
  private @Nullable RbsSearchRenameTarget<?> mySearchRenameTarget;

  RbsSearchRenameTargetVisitor(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Returns null when accept did not reach any visit method that assigns the field.
   */
  public @Nullable RbsSearchRenameTarget<?> getSearchRenameTarget() {
    return mySearchRenameTarget;
  }

  @Override
  public void visitAttributeSymbol(@NotNull RbsAttributeSymbol symbol) {
    this.mySearchRenameTarget = new RbsAttributeSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitClassVariableSymbol(@NotNull RbsClassVariableSymbol symbol) {
    // Class variables and unresolved instance variables both use the container-variable target.
    this.mySearchRenameTarget = new RbsContainerVariableSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitConstantSymbol(@NotNull RbsConstantSymbol symbol) {
    this.mySearchRenameTarget = new RbsConstantSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitContainerSymbol(@NotNull RbsContainerSymbol symbol) {
    this.mySearchRenameTarget = new RbsContainerSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitGlobalVariableSymbol(@NotNull RbsGlobalVariableSymbol symbol) {
    this.mySearchRenameTarget = new RbsGlobalVariableSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitInstanceVariableSymbol(@NotNull RbsInstanceVariableSymbol symbol) {
    // The original declaration is typed as a plain Symbol here, so only an RBS symbol can receive
    // this visitor; null or non-RBS origins fall back to wrapping the instance variable itself.
    Symbol originalDeclaration = symbol.getOriginalDeclaration();
    if (originalDeclaration instanceof RbsSymbol rbsSymbol) {
      // Re-enters the visitor, so the field ends up holding whatever target the origin maps to,
      // possibly after further redirection.
      rbsSymbol.accept(this);
    }
    else {
      this.mySearchRenameTarget = new RbsContainerVariableSearchRenameTarget(myProject, symbol);
    }
  }

  @Override
  public void visitMethodAliasSymbol(@NotNull RbsMethodAliasSymbol symbol) {
    this.mySearchRenameTarget = new RbsMethodAliasSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitMethodSymbol(@NotNull RbsMethodSymbol symbol) {
    // Typed as RbsSymbol, so a null check is enough before re-dispatching; a method with an origin
    // yields the origin's target instead of its own.
    RbsSymbol originalDeclaration = symbol.getOriginalDeclaration();
    if (originalDeclaration != null) {
      originalDeclaration.accept(this);
    }
    else {
      this.mySearchRenameTarget = new RbsMethodSearchRenameTarget(myProject, symbol);
    }
  }

  @Override
  public void visitModuleMethodSymbol(@NotNull RbsModuleMethodSymbol symbol) {
    this.mySearchRenameTarget = new RbsModuleMethodSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitParameterSymbol(@NotNull RbsParameterSymbol symbol) {
    this.mySearchRenameTarget = new RbsParameterSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitTypeAliasSymbol(@NotNull RbsTypeAliasSymbol symbol) {
    this.mySearchRenameTarget = new RbsTypeAliasSearchRenameTarget(myProject, symbol);
  }

  @Override
  public void visitTypeVariableSymbol(@NotNull RbsTypeVariableSymbol symbol) {
    this.mySearchRenameTarget = new RbsTypeVariableSearchRenameTarget(myProject, symbol);
  }
}
