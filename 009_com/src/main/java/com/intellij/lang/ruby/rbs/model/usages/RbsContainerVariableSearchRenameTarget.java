/*
 * Wraps an RbsContainerVariableSymbol as a search-and-rename target that supplies its short name,
 * a presentation with the symbol's icon and the name of its enclosing container, and one text
 * search request. Text search and the maximal search scope both come from the base class's
 * getDeclarationsAsFilesScope. That means both are limited to the files that hold the symbol's
 * declarations. The pointer rebuilds an equal target from the restored symbol for the same
 * project.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.RbsContainerVariableSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RbsContainerVariableSearchRenameTarget extends RbsSearchRenameTarget<RbsContainerVariableSymbol> {
  RbsContainerVariableSearchRenameTarget(@NotNull Project project, @NotNull RbsContainerVariableSymbol symbol) {
    super(project, symbol);
  }

  @Override
  public @NlsSafe @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .locationText(
        RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
      .presentation();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // The full name is searched rather than the short name, and only within the declaration files
    // that getMaximalSearchScope returns.
    return Set.of(SearchRequest.of(mySymbol.getFullName(), getMaximalSearchScope()));
  }

  @Override
  public @NotNull SearchScope getMaximalSearchScope() {
    return getDeclarationsAsFilesScope(myProject, mySymbol);
  }

  @Override
  public @NotNull Pointer<RbsContainerVariableSearchRenameTarget> createPointer() {
    var symbolPointer = mySymbol.createPointer();

    // Returns null once the project is disposed. Otherwise it wraps the symbol that the delegate
    // pointer restored in a new target.
    return Pointer.delegatingPointer(
      symbolPointer,
      symbol -> !myProject.isDisposed()
                ? new RbsContainerVariableSearchRenameTarget(myProject, symbol)
                : null
    );
  }
}
