/*
 * Builds the find-usages search target for an RBS attribute symbol from a project, a declarations
 * scope, a use scope and the symbol, all held by the base class. Reference searches look for the
 * attribute name, with "=" appended for writers, across the use scope. Text searches pair
 * plain-name forms inside the declarations scope with container-qualified "#" and "." forms
 * outside it, plus the "@" variable form where it applies. A pointer rebuilds the target from a
 * pointer to the symbol with the same project and scopes, and the presentation shows the name
 * located in its container.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.util.Fqn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsAttributeSearchTarget extends RbsSearchTargetBase<RbsAttributeSymbol> {

  RbsAttributeSearchTarget(@NotNull Project project,
                           @NotNull SearchScope declarationsScope,
                           @NotNull SearchScope useScope,
                           @NotNull RbsAttributeSymbol symbol) {
    super(project, declarationsScope, useScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsAttributeSearchTarget> createPointer() {
    // Copying the fields into locals means the lambda captures only these values, not this target
    // instance.
    Project project = myProject;
    SearchScope declarationsScope = mySymbolDeclarationsScope;
    SearchScope useScope = mySymbolUseScope;
    // The delegating pointer re-resolves the symbol first, then wraps it in a new target;
    // returning null after the project is disposed makes the pointer resolve to nothing.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol -> {
      if (!project.isDisposed()) {
        return new RbsAttributeSearchTarget(project, declarationsScope, useScope, symbol);
      }
      else {
        return null;
      }
    });
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    // A writer named foo is searched as "foo="; any other attribute type is searched as "foo".
    return Set.of(SearchRequest.of(mySymbol.getName() + (mySymbol.getAttributeType() == RbsAttributeType.ATTRIBUTE_WRITER ? "=" : ""), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();

    GlobalSearchScope declarationsScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
    // Use scope minus the declarations scope, so qualified forms are only searched where the plain
    // name is not.
    SearchScope notDeclarationsScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(declarationsScope));

    Fqn containerFqn = mySymbol.getContainerFqn();
    String name = mySymbol.getName();
    RbsAttributeType attributeType = mySymbol.getAttributeType();

    // Every type except writer gets reader forms; with container Fqn joined as C and name foo
    // these are foo, C#foo and C.foo.
    if (attributeType != RbsAttributeType.ATTRIBUTE_WRITER) {
      searchRequests.add(SearchRequest.of(name, declarationsScope));
      searchRequests.add(SearchRequest.of(containerFqn.join() + "#" + name, notDeclarationsScope));
      searchRequests.add(SearchRequest.of(containerFqn.join() + "." + name, notDeclarationsScope));
    }

    // Every type except reader gets writer forms, so a type that is neither gets both sets, e.g.
    // foo=, C#foo= and C.foo=.
    if (attributeType != RbsAttributeType.ATTRIBUTE_READER) {
      searchRequests.add(SearchRequest.of(name + "=", declarationsScope));
      searchRequests.add(SearchRequest.of(containerFqn.join() + "#" + name + "=", notDeclarationsScope));
      searchRequests.add(SearchRequest.of(containerFqn.join() + "." + name + "=", notDeclarationsScope));
    }

    // The "@name" instance-variable form is searched in the declarations scope only when the
    // symbol does not override the attribute variable.
    if (!mySymbol.isOverridesAttributeVariable()) {
      searchRequests.add(SearchRequest.of("@" + mySymbol.getName(), declarationsScope));
    }

    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
      .presentation();
  }
}
