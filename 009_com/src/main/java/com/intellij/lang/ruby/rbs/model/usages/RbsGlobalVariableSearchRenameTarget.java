/*
 * Wraps an RbsGlobalVariableSymbol as a search-and-rename target that exposes its short name and
 * an icon-only presentation. It also gives one text search request for the symbol's full name. The
 * pointer rebuilds the target from the restored symbol while the project is still open.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.platform.backend.presentation.TargetPresentation;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsGlobalVariableSearchRenameTarget extends RbsSearchRenameTarget<RbsGlobalVariableSymbol> {
  RbsGlobalVariableSearchRenameTarget(@NotNull Project project, @NotNull RbsGlobalVariableSymbol symbol) {
    super(project, symbol);
  }

  @Override
  public @NlsSafe @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    // Only the name and icon are set here. No location text is added, unlike the container-bound
    // targets in this package.
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .presentation();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // No search scope is passed with this request, unlike the other targets in this package, which
    // attach the declaration-files scope.
    return Set.of(SearchRequest.of(mySymbol.getFullName()));
  }

  @Override
  public @NotNull Pointer<RbsGlobalVariableSearchRenameTarget> createPointer() {
    var symbolPointer = mySymbol.createPointer();

    // Null after the project is disposed, otherwise a new target around the restored symbol.
    return Pointer.delegatingPointer(
      symbolPointer,
      symbol -> !myProject.isDisposed()
                ? new RbsGlobalVariableSearchRenameTarget(myProject, symbol)
                : null
    );
  }
}
