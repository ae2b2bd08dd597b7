/*
 * Builds the find-usages search target for an RBS constant symbol, holding the project, the
 * declarations and use scopes and the symbol in the base class. Reference searches use the
 * constant's simple name across the use scope. Text searches look for the simple name inside the
 * declarations scope and the joined fully qualified name only outside it. A pointer recreates the
 * target from a pointer to the symbol while the project is alive, and the presentation adds a
 * container location only when the constant has a parent.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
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

final class RbsConstantSearchTarget extends RbsSearchTargetBase<RbsConstantSymbol> {

  RbsConstantSearchTarget(@NotNull Project project,
                          @NotNull SearchScope declarationsScope,
                          @NotNull SearchScope useScope,
                          @NotNull RbsConstantSymbol symbol) {
    super(project, declarationsScope, useScope, symbol);
  }

  @Override
  public @NotNull Pointer<RbsConstantSearchTarget> createPointer() {
    // Locals let the lambda capture plain values instead of this target instance.
    Project project = myProject;
    SearchScope declarationsScope = mySymbolDeclarationsScope;
    SearchScope useScope = mySymbolUseScope;
    // Yields null once the project is disposed, so the pointer no longer resolves to a target.
    return Pointer.delegatingPointer(mySymbol.createPointer(), symbol -> {
      if (!project.isDisposed()) {
        return new RbsConstantSearchTarget(project, declarationsScope, useScope, symbol);
      }
      else {
        return null;
      }
    });
  }

  @Override
  public @NotNull Collection<SearchRequest> getReferenceSearchRequests() {
    return Set.of(SearchRequest.of(mySymbol.getName(), mySymbolUseScope));
  }

  @Override
  public @NotNull Collection<SearchRequest> getTextSearchRequests() {
    List<SearchRequest> searchRequests = new ArrayList<>();

    GlobalSearchScope declarationsScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
    // Use scope with the declarations scope removed, so the qualified name is not searched where
    // the simple name already is.
    SearchScope notDeclarationsScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(declarationsScope));

    searchRequests.add(SearchRequest.of(mySymbol.getName(), declarationsScope));
    // Outside the declarations, the constant is searched by its joined Fqn rather than its bare
    // name.
    searchRequests.add(SearchRequest.of(mySymbol.getFqn().join(), notDeclarationsScope));

    return Collections.unmodifiableList(searchRequests);
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    String name = mySymbol.getName();
    Icon icon = mySymbol.getPresentation().icon();
    // The split Fqn exposes the parent; a parent of Fqn.INVALID means there is no enclosing
    // container to show.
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
