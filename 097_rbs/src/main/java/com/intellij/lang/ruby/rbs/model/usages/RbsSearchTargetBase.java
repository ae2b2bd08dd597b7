/*
 * Holds the state shared by the RBS search targets: the project, the declarations scope, the use
 * scope and the symbol, all fixed at construction. Subclasses supply the pointer, the presentation
 * and the text search. The base supplies the reference targets, an empty set of reference
 * requests, and equality.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.find.usages.api.UsageHandler;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSyntacticSugarSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class RbsSearchTargetBase<T extends RbsSymbol> implements RbsSearchTarget {
  protected final @NotNull Project myProject;
  protected final @NotNull SearchScope mySymbolDeclarationsScope;
  protected final @NotNull SearchScope mySymbolUseScope;
  protected final @NotNull T mySymbol;

  RbsSearchTargetBase(@NotNull Project project,
                      @NotNull SearchScope symbolDeclarationsScope,
                      @NotNull SearchScope symbolUseScope,
                      @NotNull T symbol) {
    myProject = project;
    mySymbolDeclarationsScope = symbolDeclarationsScope;
    mySymbolUseScope = symbolUseScope;
    mySymbol = symbol;
  }

  @Override
  public abstract @NotNull Pointer<? extends RbsSearchTargetBase<T>> createPointer();

  @Override
  public @NotNull Collection<? extends SearchRequest> getReferenceSearchRequests() {
    // There are no reference searches by default; the type alias target overrides this with a name
    // search.
    return Collections.emptySet();
  }

  @Override
  public @NotNull List<? extends Symbol> getReferenceTargets() {
    // A syntactic sugar symbol is replaced by its dynamic symbols, which are looked up across the
    // whole project rather than in the stored scopes.
    if (mySymbol instanceof RbsSyntacticSugarSymbol) {
      return ((RbsSyntacticSugarSymbol)mySymbol).getDynamicSymbols(myProject, GlobalSearchScope.allScope(myProject));
    }
    else {
      return List.of(mySymbol);
    }
  }

  @Override
  public @NotNull T getTarget() {
    return mySymbol;
  }

  public @NotNull UsageHandler getUsageHandler() {
    // The handler is empty and carries only the presentation text as its label.
    return UsageHandler.createEmptyUsageHandler(presentation().getPresentableText());
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    // Comparing exact classes keeps a parameter target and a type alias target apart, even when
    // they wrap the same symbol.
    if (obj == null || getClass() != obj.getClass()) return false;

    RbsSearchTargetBase<?> that = (RbsSearchTargetBase<?>)obj;
    // Scopes are left out, so two targets for the same project and symbol are equal even when
    // built with different scopes; hashCode uses the same two fields to stay consistent with this.
    return myProject.equals(that.myProject) && mySymbol.equals(that.mySymbol);
  }

  @Override
  public int hashCode() {
    int result = myProject.hashCode();
    result = 31 * result + mySymbol.hashCode();
    return result;
  }
}
