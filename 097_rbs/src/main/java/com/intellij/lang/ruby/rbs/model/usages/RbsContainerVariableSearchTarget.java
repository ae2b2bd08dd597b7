/*
 * Builds the find-usages search target for an RBS container variable symbol, with the project, the
 * declarations and use scopes and the symbol held by the base class. Its maximal search scope is
 * narrowed to the declarations scope. Text searches look for the variable's full name across the
 * use scope. A pointer re-resolves the symbol and rebuilds the target while the project is alive,
 * and the presentation names the variable and its container.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.RbsContainerVariableSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.SearchScope;
import com.intellij.lang.ruby.rbs.RbsBundle;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsContainerVariableSearchTarget extends RbsSearchTargetBase<RbsContainerVariableSymbol> {

  RbsContainerVariableSearchTarget(@NotNull Project project,
                                   @NotNull SearchScope declarationsScope,
                                   @NotNull SearchScope useScope,
                                   @NotNull RbsContainerVariableSymbol symbol) {
    super(project, declarationsScope, useScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsContainerVariableSearchTarget> createPointer() {
    // These values are copied to locals so the lambda does not capture this target instance.
    Project project = myProject;
    SearchScope declarationsScope = mySymbolDeclarationsScope;
    SearchScope useScope = mySymbolUseScope;
    // Null after disposal makes the pointer resolve to nothing.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol -> {
      if (!project.isDisposed()) {
        return new RbsContainerVariableSearchTarget(project, declarationsScope, useScope, symbol);
      }
      else {
        return null;
      }
    });
  }

  @Override
  public @NotNull SearchScope getMaximalSearchScope() {
    // Returns the declarations scope instead of the use scope, bounding the whole search to where
    // the symbol is declared.
    return mySymbolDeclarationsScope;
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // A single request using the full name over the use scope; only the text search requests are
    // overridden here.
    return Set.of(SearchRequest.of(mySymbol.getFullName(), mySymbolUseScope));
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    // The location always uses the container Fqn, with no top-level check as in the constant and
    // container targets.
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
      .presentation();
  }
}
