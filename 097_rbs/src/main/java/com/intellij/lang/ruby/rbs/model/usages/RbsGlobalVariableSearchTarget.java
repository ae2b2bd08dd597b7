/*
 * Wraps a global variable symbol as a usage-search target whose declarations scope and use scope
 * are the same scope. createPointer rebuilds an equal target from the symbol's own pointer.
 * getTextSearchRequests asks for plain-text hits of the symbol's full name. presentation shows the
 * short name with the symbol's icon.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsGlobalVariableSearchTarget extends RbsSearchTargetBase<RbsGlobalVariableSymbol> {
  RbsGlobalVariableSearchTarget(@NotNull Project project,
                                @NotNull SearchScope searchScope,
                                @NotNull RbsGlobalVariableSymbol symbol) {
    // One scope fills both scope slots of the base class, so declarations and uses of the global
    // are searched over the same area.
    super(project, searchScope, searchScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsGlobalVariableSearchTarget> createPointer() {
    // Copying the fields into locals lets the lambda capture only these values rather than this
    // target. Once the project is disposed, the pointer yields null instead of a new target.
    Project project = myProject;
    SearchScope searchScope = mySymbolUseScope;
    return Pointer.delegatingPointer(mySymbol.createPointer(), it -> !project.isDisposed() ? new RbsGlobalVariableSearchTarget(project, searchScope, it) : null);
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // Text hits are matched on the full name, while the presentation below shows only getName.
    return Set.of(SearchRequest.of(mySymbol.getFullName(), mySymbolUseScope));
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    //noinspection DataFlowIssue: Nullability computed strictly
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .presentation();
  }
}
