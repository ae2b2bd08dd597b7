/*
 * Builds the find-usages search target for an RBS container symbol, with the project, the
 * declarations and use scopes and the symbol held by the base class. Reference searches use the
 * container's full name across the use scope. Text searches look for the full name inside the
 * declarations scope and the joined Fqn only in the rest of the use scope. A pointer re-resolves
 * the symbol and rebuilds the target unless the project is disposed. The presentation shows the
 * short name, adding the parent container as location only when one exists.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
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

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

final class RbsContainerSearchTarget extends RbsSearchTargetBase<RbsContainerSymbol> {

  RbsContainerSearchTarget(@NotNull Project project,
                           @NotNull SearchScope declarationsScope,
                           @NotNull SearchScope useScope,
                           @NotNull RbsContainerSymbol symbol) {
    super(project, declarationsScope, useScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsContainerSearchTarget> createPointer() {
    // Capturing locals keeps the lambda from referencing this target instance.
    Project project = myProject;
    SearchScope declarationsScope = mySymbolDeclarationsScope;
    SearchScope useScope = mySymbolUseScope;
    // Returns null after project disposal, so the restored pointer yields no target.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol -> {
      if (!project.isDisposed()) {
        return new RbsContainerSearchTarget(project, declarationsScope, useScope, symbol);
      }
      else {
        return null;
      }
    });
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    // Unlike the constant target, the reference search uses the full name rather than the short
    // name.
    return Set.of(SearchRequest.of(mySymbol.getFullName(), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();

    GlobalSearchScope declarationsScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
    // Use scope minus the declarations scope, so the two text requests cover disjoint areas.
    SearchScope notDeclarationsScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(declarationsScope));

    searchRequests.add(SearchRequest.of(mySymbol.getFullName(), declarationsScope));
    searchRequests.add(SearchRequest.of(mySymbol.getFqn().join(), notDeclarationsScope));

    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    String name = mySymbol.getName();
    Icon icon = mySymbol.getPresentation().icon();
    // Splitting the Fqn gives access to the parent; Fqn.INVALID as parent means a top-level
    // container, which gets no location text.
    final Fqn fqn = mySymbol.getFqn().split();
    if (fqn.getParent() == Fqn.INVALID) {
      return TargetPresentation.builder(name)
        .icon(icon)
        .presentation();
    }
    else {
      return TargetPresentation.builder(name)
        .icon(icon)
        .locationText(RbsBundle.message("rbs.search.presentation.in.container", fqn.getParent().join()).trim())
        .presentation();
    }
  }
}
