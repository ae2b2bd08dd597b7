/*
 * Makes a method alias symbol searchable for usages, keeping separate scopes for where it is
 * declared and where it may be used. Reference search looks for the bare alias name in the use
 * scope. Text search looks for the bare name only inside the declarations scope, and for the
 * container-qualified forms everywhere else. createPointer restores the target from the symbol's
 * pointer, and presentation shows the name, icon and containing container.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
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

final class RbsMethodAliasSearchTarget extends RbsSearchTargetBase<RbsMethodAliasSymbol> {
  RbsMethodAliasSearchTarget(@NotNull Project project,
                             @NotNull SearchScope declarationsScope,
                             @NotNull SearchScope useScope,
                             @NotNull RbsMethodAliasSymbol symbol) {
    super(project, declarationsScope, useScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsMethodAliasSearchTarget> createPointer() {
    // The locals keep the lambda from holding on to this target. A disposed project makes the
    // pointer resolve to null.
    Project project = myProject;
    SearchScope declarationsScope = mySymbolDeclarationsScope;
    SearchScope useScope = mySymbolUseScope;
    return Pointer.delegatingPointer(mySymbol.createPointer(), it -> !project.isDisposed() ? new RbsMethodAliasSearchTarget(project, declarationsScope, useScope, it) : null);
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();
    GlobalSearchScope declarationsScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
    // This is the use scope minus the declarations scope, so the qualified forms below are only
    // searched where the bare-name search does not run.
    SearchScope notDeclarationsScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(declarationsScope));

    Fqn containerFqn = mySymbol.getContainerFqn();
    String name = mySymbol.getName();
    searchRequests.add(SearchRequest.of(name, declarationsScope));
    // For a container that joins to "A" and a name "m", the three requests are "m", "A#m" and
    // "A.m".
    searchRequests.add(SearchRequest.of(containerFqn.join() + "#" + name, notDeclarationsScope));
    searchRequests.add(SearchRequest.of(containerFqn.join() + "." + name, notDeclarationsScope));

    // Callers get a read-only view of the three requests in the order they were added.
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
