/*
 * Find-usages target for a use-clause alias whose one given scope fills both scope parameters of
 * the base class. Reference and text searches both look for the alias name within that scope,
 * while the maximal scope is always the file containing the clause. A restored pointer rebuilds
 * the target from the symbol's pointer with the same project and scope.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsUseClauseAliasSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Find-usages target for a use clause alias: the alias name is known only in the file of its use directive.
 */
final class RbsUseClauseAliasSearchTarget extends RbsSearchTargetBase<RbsUseClauseAliasSymbol> {
  RbsUseClauseAliasSearchTarget(@NotNull Project project,
                                @NotNull SearchScope searchScope,
                                @NotNull RbsUseClauseAliasSymbol symbol) {
    super(project, searchScope, searchScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsUseClauseAliasSearchTarget> createPointer() {
    Project project = myProject;
    SearchScope searchScope = mySymbolUseScope;
    // Project and scope are copied to locals for the lambda, and the restored target is null once
    // the project is disposed.
    return Pointer.delegatingPointer(mySymbol.createPointer(),
                                     it -> project.isDisposed() ? null : new RbsUseClauseAliasSearchTarget(project, searchScope, it));
  }

  @Override
  public @NotNull SearchScope getMaximalSearchScope() {
    // The maximal scope is the whole containing file of the clause, whatever scope was passed in.
    return new LocalSearchScope(mySymbol.getElement().getContainingFile());
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    // Reference and text searches use the same request, the alias name within the use scope;
    // getName throws when the clause has no alias part.
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return TargetPresentation.builder(mySymbol.getName()).presentation();
  }
}
