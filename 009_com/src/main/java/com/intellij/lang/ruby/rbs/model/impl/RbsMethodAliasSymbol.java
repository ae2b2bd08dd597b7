/*
 * Models an alias member as a value of four parts: declaration type, container, new name and
 * aliased name. As syntactic sugar, getDynamicSymbols turns it into the one method symbol it
 * introduces. It resolves the aliased name in the container, or in its singleton wrapper, only to
 * borrow that method's visibility. The resulting method keeps this alias as its origin, so its
 * signatures can later be followed to the target.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsSyntacticSugarSymbol;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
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
 * A method alias, <code>alias new_name old_name</code>: it stands for a method named
 * <code>new_name</code> with the visibility of the aliased method.
 */
public final class RbsMethodAliasSymbol implements RbsSyntacticSugarSymbol, NavigatableSymbol {
  /**
   * Compared against SINGLETON_DECLARATION to choose where the aliased name is resolved, and
   * passed on unchanged to the method the alias makes.
   */
  private final @NotNull RbsDeclarationType myDeclarationType;
  /**
   * The container the alias is declared in; it is kept unwrapped even for singleton aliases.
   */
  private final @NotNull RbsContainerSymbol myContainer;
  private final @NlsSafe @NotNull String myName;
  /**
   * The aliased name is only stored here; it is resolved later, each time getDynamicSymbols is
   * called.
   */
  private final @NlsSafe @NotNull String myTargetName;

  public RbsMethodAliasSymbol(@NotNull RbsDeclarationType declarationType,
                              @NotNull RbsContainerSymbol container,
                              @NlsSafe @NotNull String name,
                              @NlsSafe @NotNull String targetName) {
    myDeclarationType = declarationType;
    myContainer = container;
    myName = name;
    myTargetName = targetName;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitMethodAliasSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsMethodAliasSymbol> createPointer() {
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsMethodAliasSymbol that = (RbsMethodAliasSymbol)obj;
    // All four parts count, so two aliases making the same name but pointing at different methods
    // are different symbols; hashCode hashes the same four.
    return myDeclarationType == that.myDeclarationType &&
           myContainer.equals(that.myContainer) &&
           myName.equals(that.myName) &&
           myTargetName.equals(that.myTargetName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDeclarationType, myContainer, myName, myTargetName);
  }

  public @NotNull Fqn getContainerFqn() {
    return myContainer.getFqn();
  }

  public @NotNull RbsContainerSymbol getContainerSymbol() {
    return myContainer;
  }

  public @NotNull RbsDeclarationType getDeclarationType() {
    return myDeclarationType;
  }

  /**
   * The method this alias makes. It takes the visibility of the aliased method, public when that
   * one cannot be resolved.
   */
  @Override
  public @NotNull List<RbsMethodSymbol> getDynamicSymbols(@NotNull Project project, @NotNull SearchScope scope) {
    // A singleton alias looks up its target among singleton methods, reached by wrapping the
    // container; any other declaration type uses the container as it is.
    RbsContainerSymbol container = myDeclarationType == RbsDeclarationType.SINGLETON_DECLARATION
                                   ? new RbsSingletonSymbol(myContainer)
                                   : myContainer;
    // Null when no method of that name is found in the scope.
    RbsMethodSymbol target = RbsResolveUtil.resolveMethodName(project, scope, container, myTargetName);
    RbsVisibility visibility = target != null ? target.getVisibility() : RbsVisibility.PUBLIC_VISIBILITY;
    // The new method gets the unwrapped container and this alias as its original declaration. That
    // is how RbsMethodSymbol later finds the aliased method's signatures.
    return List.of(new RbsMethodSymbol(visibility, myDeclarationType, myContainer, myName, this));
  }

  public @NlsSafe @NotNull String getName() {
    return myName;
  }

  public @NlsSafe @NotNull String getTargetName() {
    return myTargetName;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Navigation always searches the whole project and its libraries, whatever scope the symbol
    // came from, and sorts the targets.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, GlobalSearchScope.allScope(project), this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    String shortDescription = RbsBundle.message("rbs.model.method.alias.shortDescription", myName, myTargetName);
    // The long description wraps the short one with the container's long description,
    // decapitalized so it reads inside the sentence.
    String longDescription = RbsBundle.message("rbs.model.method.longDescription", shortDescription,
                                               TextUtil.decapitalize(myContainer.getPresentation().longDescription()));
    // The public-method icon is used whatever the target's visibility, because nothing is resolved
    // when building the presentation.
    return new SymbolPresentation(RbsIcons.RBS_PUBLIC_METHOD_ICON, myName, shortDescription, longDescription);
  }

  @Override
  public @NotNull String toString() {
    return "RbsMethodAliasSymbol{myDeclarationType=" + myDeclarationType + ", myContainer=" + myContainer +
           ", myName='" + myName + "', myTargetName='" + myTargetName + "'}";
  }
}
