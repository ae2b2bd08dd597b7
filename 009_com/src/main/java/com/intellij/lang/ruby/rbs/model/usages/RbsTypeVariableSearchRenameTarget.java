/*
 * Limits search and rename of a type variable to the elements that declare it: the maximal scope
 * is a local scope made of the declaring elements the declaration searcher finds, and text search
 * runs over that same scope with the variable's name. The pointer restores the symbol first and
 * then rebuilds the target, yielding null once the project is disposed.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.model.Pointer;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Search and rename target for a type variable: it is used only inside the element that declares
 * it, so the search stays there.
 */
final class RbsTypeVariableSearchRenameTarget extends RbsSearchRenameTarget<RbsTypeVariableSymbol> {
  RbsTypeVariableSearchRenameTarget(@NotNull Project project, @NotNull RbsTypeVariableSymbol symbol) {
    super(project, symbol);
  }

  @Override
  public @NotNull Pointer<RbsTypeVariableSearchRenameTarget> createPointer() {
    // The target stays restorable only as long as the symbol's own pointer can be dereferenced.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol ->
      myProject.isDisposed() ? null : new RbsTypeVariableSearchRenameTarget(myProject, symbol));
  }

  @Override
  public @NotNull SearchScope getMaximalSearchScope() {
    // Declarations are searched with libraries included and reduced to distinct declaring
    // elements; with none found, the local scope holds no elements and contains nothing.
    PsiElement[] elements = RbsPsiSymbolDeclarationSearcher.getDeclarations(myProject, GlobalSearchScope.allScope(myProject), mySymbol)
      .stream()
      .map(PsiSymbolDeclaration::getDeclaringElement)
      .distinct()
      .toArray(PsiElement[]::new);
    return new LocalSearchScope(elements);
  }

  @Override
  public @NotNull Collection<String> getReferenceSearchStrings() {
    // The variable's name is the only string that references are searched by.
    return Set.of(mySymbol.getName());
  }

  @Override
  public @NotNull String getTargetName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    // Calls getMaximalSearchScope again, which repeats the declaration search.
    return Set.of(SearchRequest.of(mySymbol.getName(), getMaximalSearchScope()));
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return TargetPresentation.builder(mySymbol.getName())
      .icon(mySymbol.getPresentation().icon())
      .presentation();
  }
}
