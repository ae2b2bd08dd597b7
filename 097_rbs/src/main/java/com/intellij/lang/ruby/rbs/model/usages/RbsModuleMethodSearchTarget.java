/*
 * Exposes a module method symbol to usage search, using one scope for declarations and a possibly
 * different one for uses. Reference requests target the method name over the whole use scope. Text
 * requests cover the bare name inside the declarations scope, plus "Container#name" and
 * "Container.name" outside it. createPointer re-derives the target from the symbol's pointer, and
 * presentation gives the name, icon and a location text naming the container.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.util.Fqn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsModuleMethodSearchTarget extends RbsSearchTargetBase<RbsModuleMethodSymbol> {
  RbsModuleMethodSearchTarget(@NotNull Project project,
                              @NotNull SearchScope declarationsScope,
                              @NotNull SearchScope useScope,
                              @NotNull RbsModuleMethodSymbol symbol) {
    super(project, declarationsScope, useScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsModuleMethodSearchTarget> createPointer() {
    // Only these three values are captured, not this object. If the project has been disposed when
    // the pointer is dereferenced, null is returned.
    Project project = myProject;
    SearchScope declarationsScope = mySymbolDeclarationsScope;
    SearchScope useScope = mySymbolUseScope;
    return Pointer.delegatingPointer(mySymbol.createPointer(), it -> !project.isDisposed() ? new RbsModuleMethodSearchTarget(project, declarationsScope, useScope, it) : null);
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();
    GlobalSearchScope declarationsScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
    // The intersection is the part of the use scope outside the declarations. It keeps the two
    // qualified spellings from being searched where the plain name already is.
    SearchScope notDeclarationsScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(declarationsScope));

    Fqn containerFqn = mySymbol.getContainerFqn();
    String name = mySymbol.getName();
    // With container "M" and name "f" this yields "f" in the declarations scope, then "M#f" and
    // "M.f" elsewhere.
    searchRequests.add(SearchRequest.of(name, declarationsScope));
    searchRequests.add(SearchRequest.of(containerFqn.join() + "#" + name, notDeclarationsScope));
    searchRequests.add(SearchRequest.of(containerFqn.join() + "." + name, notDeclarationsScope));

    // The request list is wrapped so callers cannot change it.
    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    //noinspection DataFlowIssue: Nullability computed strictly
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
      .presentation();
  }
}
