/*
 * Builds the find-usages target for an RBS type variable, whose search is confined to the
 * declaration that introduces it. Three kinds of variable are handled: those of a container, of a
 * method and of a type alias. getMaximalSearchScope limits the search to the owning element, and
 * presentation names that same owner as location text. Reference and text search both look for the
 * variable's name in the use scope. createPointer rebuilds an equal target from the symbol's own
 * pointer, so the target can outlive a read action.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsMethodDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclarationElement;
import com.intellij.util.ObjectUtils;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;

final class RbsTypeVariableSearchTarget extends RbsSearchTargetBase<RbsTypeVariableSymbol> {

  RbsTypeVariableSearchTarget(@NotNull Project project,
                              @NotNull SearchScope searchScope,
                              @NotNull RbsTypeVariableSymbol symbol) {
    // The one scope fills both base-class scope arguments, so createPointer can rebuild an equal
    // target from mySymbolUseScope alone.
    super(project, searchScope, searchScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsTypeVariableSearchTarget> createPointer() {
    // Copying the fields into locals means the lambda captures only the project and scope, not
    // this target instance.
    Project project = myProject;
    SearchScope searchScope = mySymbolUseScope;
    // The delegating pointer restores the symbol first and then builds a fresh target around it; a
    // disposed project makes dereferencing yield null instead of a target for a dead project.
    Pointer<RbsTypeVariableSearchTarget> pointer = Pointer.delegatingPointer(
      mySymbol.createPointer(),
      it -> project.isDisposed() ? null : new RbsTypeVariableSearchTarget(project, searchScope, it)
    );
    return pointer;
  }

  @Override
  public @NotNull SearchScope getMaximalSearchScope() {
    // Each branch returns a LocalSearchScope over the element that declares the variable, so
    // usages outside that container, method or alias are never searched.
    if (mySymbol instanceof RbsContainerTypeVariableSymbol) {
      RbsContainerTypeVariableSymbol containerTypeVariableSymbol = (RbsContainerTypeVariableSymbol)mySymbol;

      RbsContainerDeclarationElement element = containerTypeVariableSymbol.getElement();
      // The display name is the owner's short description with every word capitalized; it is null
      // when the container element has no symbol.
      String displayName = ObjectUtils.doIfNotNull(containerTypeVariableSymbol.getElement().getSymbol(),
                                                   symbol -> StringUtil.capitalizeWords(symbol.getPresentation().shortDescription(), true));
      return new LocalSearchScope(element, displayName);
    }
    else if (mySymbol instanceof RbsMethodTypeVariableSymbol) {
      RbsMethodTypeVariableSymbol methodTypeVariableSymbol = (RbsMethodTypeVariableSymbol)mySymbol;

      RbsMethodDeclarationElement element = methodTypeVariableSymbol.getElement();
      // doIfCast yields null unless the method symbol is a PresentableSymbol, leaving the scope
      // without a display name.
      String displayName = ObjectUtils.doIfCast(methodTypeVariableSymbol.getMethodSymbol(), PresentableSymbol.class,
                                                symbol -> StringUtil.capitalizeWords(symbol.getPresentation().shortDescription(), true));
      return new LocalSearchScope(element, displayName);
    }
    else if (mySymbol instanceof RbsTypeAliasTypeVariableSymbol) {
      RbsTypeAliasTypeVariableSymbol typeAliasTypeVariableSymbol = (RbsTypeAliasTypeVariableSymbol)mySymbol;

      RbsTypeDeclarationElement element = typeAliasTypeVariableSymbol.getElement();
      String displayName = ObjectUtils.doIfNotNull(typeAliasTypeVariableSymbol.getElement().getSymbol(),
                                                   symbol -> StringUtil.capitalizeWords(symbol.getPresentation().shortDescription(), true));
      return new LocalSearchScope(element, displayName);
    }
    else {
      // Any other RbsTypeVariableSymbol subclass fails here, while presentation merely omits its
      // location, so a new kind of variable needs a branch in both methods.
      throw new UnsupportedOperationException("Unknown type variable symbol class: " + mySymbol.getClass());
    }
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    // The request carries the variable's name and the use scope; RbsUsageSearcher intersects that
    // scope with the user's chosen scope.
    Set<SearchRequest> set = Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
    return set;
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // Text search reuses the reference request, so plain-text hits are sought for the same name in
    // the same scope.
    Set<SearchRequest> set = Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
    return set;
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    // Stays null for an unknown subclass or an owner without a symbol, and the presentation then
    // shows no location.
    String locationText = null;
    if (mySymbol instanceof RbsContainerTypeVariableSymbol) {
      RbsContainerTypeVariableSymbol containerTypeVariableSymbol = (RbsContainerTypeVariableSymbol)mySymbol;

      RbsContainerSymbol containerSymbol = containerTypeVariableSymbol.getElement().getSymbol();
      // Containers are located by their fully qualified name joined into one string.
      locationText = ObjectUtils.doIfNotNull(
        containerSymbol,
        symbol -> RbsBundle.message("rbs.search.presentation.of.container", symbol.getFqn().join())
      );
    }
    else if (mySymbol instanceof RbsMethodTypeVariableSymbol) {
      RbsMethodTypeVariableSymbol methodTypeVariableSymbol = (RbsMethodTypeVariableSymbol)mySymbol;

      RbsSymbol symbol = methodTypeVariableSymbol.getMethodSymbol();
      // Methods are located by their presentation name, not a qualified name, and only when the
      // method symbol is presentable.
      locationText = ObjectUtils.doIfCast(
        symbol, PresentableSymbol.class,
        given -> RbsBundle.message("rbs.search.presentation.of.container", given.getPresentation().name())
      );
    }
    else if (mySymbol instanceof RbsTypeAliasTypeVariableSymbol) {
      RbsTypeAliasTypeVariableSymbol typeAliasTypeVariableSymbol = (RbsTypeAliasTypeVariableSymbol)mySymbol;

      RbsTypeAliasSymbol typeAliasSymbol = typeAliasTypeVariableSymbol.getElement().getSymbol();
      // Type aliases are located by fully qualified name, just like containers, and use the same
      // message key.
      locationText = ObjectUtils.doIfNotNull(
        typeAliasSymbol,
        symbol -> RbsBundle.message("rbs.search.presentation.of.container", symbol.getFqn().join())
      );
    }

    // The variable's own name and icon head the entry, and the owner goes into the location text.
    TargetPresentation presentation = TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(locationText)
      .presentation();
    return presentation;
  }
}
