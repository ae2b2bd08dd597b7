/*
 * Models an RBS module function, declared with self?, as one symbol keyed by its container and
 * name that expands into two method symbols: a private instance method and a public singleton
 * method. Equality and hashing use container and name only, and the pointer is a hard reference to
 * this very instance. Navigation asks the declaration searcher, which looks for the function among
 * the statements of its container; presentation nests the container's own long description into
 * the method text.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsSyntacticSugarSymbol;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.lang.TextUtil;

/**
 * A module function, declared as <code>def self?.foo</code>: it stands for a private instance method
 * and a public singleton method of the same name.
 */
public final class RbsModuleMethodSymbol implements RbsSyntacticSugarSymbol, NavigatableSymbol {
  /**
   * Container the function is declared in; the declaration searcher reads its FQN to find the
   * member statements that may declare this symbol.
   */
  private final @NotNull RbsContainerSymbol myContainer;
  private final @NlsSafe @NotNull String myName;

  public RbsModuleMethodSymbol(@NotNull RbsContainerSymbol container, @NlsSafe @NotNull String name) {
    myContainer = container;
    myName = name;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitModuleMethodSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsModuleMethodSymbol> createPointer() {
    // A hard pointer always dereferences to this same object, so it never turns null when files
    // change.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsModuleMethodSymbol that = (RbsModuleMethodSymbol)obj;
    // Two symbols with the same container and name are equal, so declarations of the same function
    // in several files all match one symbol.
    return myContainer.equals(that.myContainer) && myName.equals(that.myName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myContainer, myName);
  }

  public @NotNull Fqn getContainerFqn() {
    return myContainer.getFqn();
  }

  public @NotNull RbsContainerSymbol getContainerSymbol() {
    return myContainer;
  }

  /**
   * The private instance method and the public singleton method, both with this symbol as origin.
   */
  @Override
  public @NotNull List<RbsMethodSymbol> getDynamicSymbols(@NotNull Project project, @NotNull SearchScope scope) {
    // Both expanded symbols get this symbol as their last argument, recording where they came
    // from; the list is immutable and always holds the instance method first, then the singleton
    // method.
    return List.of(
      new RbsMethodSymbol(RbsVisibility.PRIVATE_VISIBILITY, RbsDeclarationType.INSTANCE_DECLARATION, myContainer, myName, this),
      new RbsMethodSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsDeclarationType.SINGLETON_DECLARATION, myContainer, myName, this)
    );
  }

  public @NlsSafe @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, GlobalSearchScope.allScope(project), this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    // The short description is fed into the generic method long description together with the
    // container's long description, decapitalized so it reads mid-sentence; the icon is the public
    // method icon for both halves.
    String shortDescription = RbsBundle.message("rbs.model.module.method.shortDescription", myName);
    String longDescription = RbsBundle.message("rbs.model.method.longDescription", shortDescription,
                                               TextUtil.decapitalize(myContainer.getPresentation().longDescription()));
    return new SymbolPresentation(RbsIcons.RBS_PUBLIC_METHOD_ICON, myName, shortDescription, longDescription);
  }

  @Override
  public @NotNull String toString() {
    return "RbsModuleMethodSymbol{myContainer=" + myContainer + ", myName='" + myName + "'}";
  }
}
